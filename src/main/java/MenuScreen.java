import javax.microedition.lcdui.Image;

public final class MenuScreen
	implements Runnable
{

	public MenuScreen()
	{
	}

	/**
	 * Sets resultCode to -1 when pendingLabel fails AppMain.isValid; otherwise leaves it
	 * unchanged.
	 */
	public final void run()
	{
		if(!AppMain.isValid(pendingLabel))
			resultCode = -1;
	}

	/**
	 * All four id arrays are indexed up to mainMenuContentIds.length, so they must be at least
	 * that long and match menuStrings index for index.
	 */
	public static void buildMenu(int mainMenuContentIds[], int imageIds[], int altIds[], int altImageIds[], String menuStrings[], int countX, int countY)
	{
		int count = mainMenuContentIds.length;
		String labels[] = new String[count];
		Image images[] = new Image[count];
		String altLabels[] = new String[count];
		Image altImages[] = new Image[count];
		for(int i = 0; i < count; i++)
		{
			labels[i] = Device.getString(mainMenuContentIds[i]);
			images[i] = Device.loadImage(imageIds[i]);
			altLabels[i] = Device.getString(altIds[i]);
			altImages[i] = Device.loadImage(altImageIds[i]);
		}

		itemLabels = menuStrings;
		activeCount = 0;
		// Null entries in menuStrings are skipped; only non-null ones become menu items.
		for(int i = 0; i < menuStrings.length; i++)
			if(menuStrings[i] != null)
				activeCount++;

		rowHeight = 34;
		int arrowsWidth = 0;
		// Arrows appear only with more than one item, and their widths plus 10 pixels of gap
		// narrow every item.
		if(activeCount > 1)
		{
			arrowLeft = Device.loadImage(131074);
			arrowRight = Device.loadImage(131075);
			arrowsWidth = arrowLeft.getWidth() + arrowRight.getWidth() + 10;
		}
		// itemLabels is replaced with the compacted non-null labels, so it no longer matches
		// menuStrings indices.
		itemLabels = new String[activeCount];
		menuItems = new Menu[activeCount];
		int itemIndex = 0;
		for(int i = 0; i < menuStrings.length; i++)
			if(menuStrings[i] != null)
			{
				itemLabels[itemIndex] = menuStrings[i];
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
					// Layout 1 reserves slot 0 for the alternative image, which pushes the caption
					// to slot 1.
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
				item.setSelection(34, 0);
				item.setSelection(5, 1);
				item.setSize(Device.getScreenWidth() - arrowsWidth, Device.getScreenHeight());
				menuItems[itemIndex++] = item;
			}

		// The confirm and cancel menus share the title string and differ only in button text.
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

	static Menu mainMenu;
	static Menu menuItems[];
	static String pendingLabel;
	static int selectedIndex;
	static int resultCode;
	static int focusIndex;
	public static int columnCount;
	static String itemLabels[];
	static Menu cancelButton;
	static Menu confirmButton;
	static Image arrowLeft;
	static Image arrowRight;
	static int rowHeight;
	static int keyMap[][];
	static int layoutTable[][];
	static int activeCount;
}
