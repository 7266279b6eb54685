/*
 * Builds the screens for a set of external links and keeps them in static fields. Each non-null
 * URL gets one Menu with a title, an image and a caption, and separate confirm and cancel menus
 * are built alongside. run opens pendingUrl through AppMain and, being a Runnable, can be handed
 * to a Thread; a failed open sets requestedIndex to -1.
 */
import javax.microedition.lcdui.Image;

public final class MenuScreen
	implements Runnable
{

	public MenuScreen()
	{
	}

	/**
	 * Sets requestedIndex to -1 when AppMain.openUrl cannot open pendingUrl; otherwise leaves it
	 * unchanged.
	 */
	public final void run()
	{
		if(!AppMain.openUrl(pendingUrl))
			requestedIndex = -1;
	}

	/**
	 * All four id arrays are indexed up to titleIds.length, so they must be at least
	 * that long and match linkUrls index for index.
	 */
	public static void buildMenu(int titleIds[], int imageIds[], int captionIds[], int altImageIds[], String linkUrls[], int openCommand, int backCommand)
	{
		int count = titleIds.length;
		String labels[] = new String[count];
		Image images[] = new Image[count];
		String altLabels[] = new String[count];
		Image altImages[] = new Image[count];
		// Strings and images are fetched for every index, including those whose link is null.
		for(int i = 0; i < count; i++)
		{
			labels[i] = Device.getString(titleIds[i]);
			images[i] = Device.loadImage(imageIds[i]);
			altLabels[i] = Device.getString(captionIds[i]);
			altImages[i] = Device.loadImage(altImageIds[i]);
		}

		links = linkUrls;
		activeCount = 0;
		// Null entries in linkUrls are skipped; only non-null ones become menu items.
		for(int i = 0; i < linkUrls.length; i++)
			if(linkUrls[i] != null)
				activeCount++;

		MenuScreen.openCommand = openCommand;
		int arrowsWidth = 0;
		// Arrow images load only when there is more than one link, and their widths plus 10 pixels
		// are taken off each link menu's width.
		if(activeCount > 1)
		{
			arrowLeft = Device.loadImage(131074);
			arrowRight = Device.loadImage(131075);
			arrowsWidth = arrowLeft.getWidth() + arrowRight.getWidth() + 10;
		}
		// links is replaced with the compacted non-null links, so it no longer matches
		// linkUrls indices.
		links = new String[activeCount];
		linkMenus = new Menu[activeCount];
		int itemIndex = 0;
		for(int i = 0; i < linkUrls.length; i++)
			if(linkUrls[i] != null)
			{
				links[itemIndex] = linkUrls[i];
				Image image = null;
				String header = null;
				Image altImage = null;
				int layout = 0;
				String caption = null;
				if(images[i] != null)
					image = images[i];
				if(labels[i] != null)
					header = labels[i];
				if(altImages[i] != null)
				{
					altImage = altImages[i];
					// Layout 1 is used when the item has a second image; the image then fills item
					// 0 and the caption item 1.
					layout = 1;
				}
				if(altLabels[i] != null)
					caption = new StringBuffer().append(altLabels[i]).append(Device.getSuffix(2)).toString();
				Menu item = new Menu();
				item.setup(1, 2, layout);
				item.setTitleImage(header, image, 1);
				if(altImage != null)
				{
					item.setItem(0, 1, null, new Image[]{altImage}, 0);
					item.setItem(1, 1, caption, null, 0);
				} else
				{
					item.setItem(0, 1, caption, null, 0);
				}
				// openCommand and backCommand go to selection slots 0 and 1.
				item.setSelection(openCommand, 0);
				item.setSelection(backCommand, 1);
				item.setSize(Device.getScreenWidth() - arrowsWidth, Device.getScreenHeight());
				linkMenus[itemIndex++] = item;
			}

		// Confirm and cancel share one title and differ only in their single item's string; both
		// bind command 1 to slot 0.
		String title = Device.getString(47);
		Menu confirm = new Menu();
		confirm.setup(1, 1, 0);
		confirm.setTitleImage(title, null, 1);
		confirm.setItem(0, 1, Device.getString(257), null, 0);
		confirm.setSelection(1, 0);
		confirm.setSize(Device.getScreenWidth(), Device.getScreenHeight());
		confirmButton = confirm;
		Menu cancel = new Menu();
		cancel.setup(1, 1, 0);
		cancel.setTitleImage(title, null, 1);
		cancel.setItem(0, 1, Device.getString(258), null, 0);
		cancel.setSelection(1, 0);
		cancel.setSize(Device.getScreenWidth(), Device.getScreenHeight());
		cancelButton = cancel;
	}

	static Menu shownMenu;
	static Menu linkMenus[];
	static String pendingUrl;
	static int shownIndex;
	static int requestedIndex;
	static int nolinkIndex;
	public static int animationTime;
	static String links[];
	static Menu cancelButton;
	static Menu confirmButton;
	static Image arrowLeft;
	static Image arrowRight;
	static int openCommand;
	static int keyMap[][];
	static int layoutTable[][];
	/**
	 * Counts the non-null links; after buildMenu it equals the length of links and linkMenus.
	 */
	static int activeCount;
}
