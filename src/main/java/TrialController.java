/*
 * Shows a limited-run notice and decides whether the application may continue. Construction reads
 * three device parameters and bumps a launch count kept in the "pc" record. exitState then picks
 * one of three menus that update builds lazily, polls and maps to a result code. Key input through
 * handleKey moves exitState between those menus.
 */
import javax.microedition.lcdui.Image;

public final class TrialController
        implements Runnable {
    Menu currentScreen;
    private Menu[] screens;
    private String linkUrl;
    /**
     * exitState is an index into screens (0 to 2). 1 means the launch count is over the limit.
     */
    int exitState = 0;
    int pending;
    int timeoutMs;
    boolean exitRequested;
    private int pcCount;
    private int pcLimit;
    private boolean hasLink;
    boolean enabled;
    boolean finished;

    public TrialController() {
        linkUrl = Device.getParam(10);
        // No parameter 10 turns the whole controller off; the text "nolink" keeps it on but hides
        // the link command.
        enabled = linkUrl != null;
        hasLink = !"nolink".equals(linkUrl);
        String timeoutText;
        if ((timeoutText = Device.getParam(11)) != null) {
            timeoutMs = Integer.parseInt(timeoutText) * 1000;
        }
        String pcLimitText;
        if ((pcLimitText = Device.getParam(12)) != null) {
            pcLimit = Integer.parseInt(pcLimitText);
            if (pcLimit != 0) {
                byte[] record;
                if ((record = Device.loadBytes("pc")) != null) {
                    // The count lives in one signed byte, so past 127 it wraps to negative values.
                    pcCount = record[0];
                } else {
                    record = new byte[1];
                }
                pcCount++;
                record[0] = (byte) pcCount;
                Device.saveBytes("pc", record, 1);
                if (pcCount > pcLimit) {
                    exitState = 1;
                }
            }
        }
    }

    public final boolean handleKey(int keyCode) {
        if (!enabled) {
            return false;
        }
        if (keyCode == 2) {
            Device.flushState();
            // Key 2 picks the over-limit screen or the normal one again from the current count,
            // while key 4 forces the closing screen.
            if (pcCount > pcLimit) {
                exitState = 1;
            } else {
                exitState = 0;
            }
            return true;
        }
        if (keyCode == 4) {
            exitRequested = false;
            exitState = 2;
            return true;
        }
        return false;
    }

    public final int update(int deltaTime) {
        if (!enabled) {
            return 2;
        }
        if (finished) {
            return 0;
        }
        int result = 0;
        if (screens == null) {
            buildScreens();
        }
        // Switching screens only resets the new menu; its input is read from the next call on.
        if (currentScreen != null && currentScreen == screens[exitState]) {
            int[] response;
            if ((response = currentScreen.update(deltaTime)) != null) {
                // response[1] holds the command id chosen in buildScreens: 1 and 5 let the
                // application continue, 24 opens the link and ends, and 6 ends.
                if (response[1] == 1) {
                    exitRequested = true;
                    result = 4;
                } else if (response[1] == 24) {
                    AppMain.openLink(linkUrl);
                    finished = true;
                } else if (response[1] == 5) {
                    exitRequested = true;
                    result = 4;
                } else if (response[1] == 6) {
                    finished = true;
                }
            }
        } else {
            currentScreen = screens[exitState];
            currentScreen.reset();
        }
        if (result != 0) {
            // Dropping the screens makes the next update rebuild them, so their texts pick up the
            // current count.
            exitState = 0;
            Device.clearState();
            currentScreen = null;
            screens = null;
        }
        if (finished) {
            try {
                // Any exception from shutting the midlet down is ignored, and result is still
                // returned.
                AppMain.midlet.destroyApp(false);
            } catch (Exception e) {
            }
        }
        return result;
    }

    public final void run() {
    }

    public final void buildScreens() {
        String message = Device.getText(259);
        String choice;
        if (pcLimit > 0) {
            // The number shown is the runs left including this one: a limit of 5 with a count of 3
            // gives 3.
            message = message + "\\n" + Device.format(Device.getText(260), new String[]{
                    "" + (pcLimit - pcCount + 1)
            });
            if (pcCount > pcLimit) {
                choice = Device.getText(261);
            } else {
                choice = Device.getText(262);
            }
        } else {
            choice = Device.getText(262);
        }
        String linkBody;
        String closingText;
        if (hasLink) {
            // Option 24 is registered here so that the command-24 entries added to screens 1 and 2
            // below have text 263.
            Device.addOption(24, 263, null, 0);
            linkBody = choice + "\\n" + Device.getText(264);
            closingText = Device.getText(265);
        } else {
            closingText = Device.getText(266);
            linkBody = choice + "\\n" + closingText;
        }
        screens = new Menu[3];
        String title = Device.getText(267);
        screens[0] = new Menu();
        screens[0].setStyle(1, 2, 0);
        screens[0].addTitle(title, (Image) null, 1);
        screens[0].addText(1, 1, message, (Image[]) null, 0);
        screens[0].addCommand(1, 0);
        screens[0].setImages(Device.getFrameImage(), Device.getFrameImage2());
        screens[1] = new Menu();
        screens[1].setStyle(1, 2, 0);
        screens[1].addTitle(title, (Image) null, 1);
        screens[1].addText(1, 1, linkBody, (Image[]) null, 0);
        if (hasLink) {
            screens[1].addCommand(24, 0);
        }
        screens[1].addCommand(6, 1);
        screens[1].setImages(Device.getFrameImage(), Device.getFrameImage2());
        screens[2] = new Menu();
        screens[2].setStyle(1, 2, 0);
        screens[2].addTitle(title, (Image) null, 1);
        screens[2].addText(1, 1, closingText, (Image[]) null, 0);
        if (hasLink) {
            screens[2].addCommand(24, 0);
        }
        // Over the limit, the closing screen offers only command 6, which ends the application, in
        // place of 5, which continues.
        if (pcCount > pcLimit) {
            screens[2].addCommand(6, 1);
        } else {
            screens[2].addCommand(5, 1);
        }
        screens[2].setImages(Device.getFrameImage(), Device.getFrameImage2());
    }

    public final String getLinkLabel() {
        // The label is null whenever the controller is disabled.
        if (!enabled) {
            return null;
        }
        return Device.getText(46);
    }
}
