/*
 * Runs the per-state logic, drawing and input of a state-driven game screen. An outside loop calls
 * update once per frame: it advances timers and returns a next-state code, where -1 means stay.
 * paintState then draws the same state, and dispatchKey routes key events to it. The remaining
 * methods are callbacks for building menus, running their commands and loading or freeing each
 * screen's resources. Most shared state sits in static fields of MenuScreen, Stage, GameState and
 * SceneRenderer, so update and paintState must read those fields the same way. saveSettings writes
 * the language, vibration and links-visited settings to the "vinesettings" record, and the
 * constructor reads them back.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class VineScreen {

    /**
     * First command delivered to menu 10 by switchMenu, or -1 when there is none.
     * checkCondition(44) compares it with 32 and then clears it, so each command is read at most
     * once.
     */
    private int pauseCommand = -1;
    /**
     * Owner that receives setLanguage when the language comes from the settings record or from a
     * language menu command.
     */
    private DCVine midlet;

    // ---- Gameplay scenes ----
    private GameState game;

    // ---- Title screen ----
    private Image splashImage;         // Drawn by state 18
    /**
     * Decremented by update in states 18 and 19, which return -2 once it drops below zero.
     * switchMenu sets it to 5000 for menu 19, and a confirm key in either state sets it to 0.
     */
    private int countdown = 3000;      // ms before auto-skip

    // ---- Loading screen ----
    private Image backgroundImage;     // Drawn by state 19

    /**
     * Stored as byte 3 of the settings record. It decides which of menu 0's items 8 and 1 is shown
     * and whether setupMenu hides menu 0's option. onEnterScreen sets it on the first visit to the
     * links screen.
     */
    private boolean linksVisited = false;

    // ---- Menu animation ----
    private Menu currentMenu;             // Active menu
    /**
     * Set by setResumePending and cleared by the next update or paintTransition, whichever runs
     * first.
     */
    private boolean resumePending;        // Resume paused gameplay
    /**
     * Track id most recently chosen by switchMenu. It is compared with the next choice so that an
     * unchanged track is not restarted.
     */
    private int musicTrack = -1;      // Currently playing music track

    /**
     * One-shot flag set by update when leaving the links menu after a link opened. The following
     * switchMenu consumes it and leaves the music alone.
     */
    private boolean keepMusic;       // Suppress the track change on the next menu switch

    /**
     * Stored in byte 0 of the settings record. checkCondition(37) and canOpen(8) test it for -1 to
     * decide whether the first-run language menu is needed.
     */
    private int languageIndex = -1;             // Selected language index, -1 when none is chosen

    // ---- Cheat code ----
    private static final int[] cheatSequence = {'8', '4', '6', '3', '8', '4', '6', '3'};
    /**
     * Ring buffer of the last key characters typed in state 0, sized to the cheat sequence.
     * dispatchKey creates it on the first key that counts.
     */
    private int[] keyHistory;
    /**
     * Total count of keys written to keyHistory. Slots are taken modulo the sequence length, so it
     * only ever grows.
     */
    private int keyHistoryIndex;
    /**
     * Popup created when the cheat sequence matches. paintMenu draws it over menu 0, and update
     * dismisses it when popupTimer runs out.
     */
    private Menu popup;
    /**
     * Milliseconds left before the popup is dismissed. It is counted down by update only on frames
     * that reach the end of its switch.
     */
    private int popupTimer;

    /**
     * True when application property 5, the "!.!"-separated link list parsed in onEnterScreen, is
     * present. isItemShown uses it for menu 0.
     */
    private boolean hasLinks;

    /**
     * Chooses string 24 for item 0 of menu 3 in getLabel. It is set at construction from
     * adManager.enabled and later from whether adManager.update finished with code 4.
     */
    private boolean adFlag = false;

    private TrialController adManager;

    /**
     * Result of adManager.handleKey(2) from loading step 0 of group 3. It decides whether step 1
     * builds the screens and is returned by checkCondition(38).
     */
    private boolean optionFlag;
    /**
     * One-shot flag. The next update returns 0 at once, without advancing timers or the popup
     * countdown.
     */
    private boolean skipInput;  // Skip the next update
    /**
     * Monospace system font wrapper used as the item fonts of menus 7 and 8. It stays null if its
     * construction throws.
     */
    private BitmapFont titleFont;

    /**
     * Lets resource group 0 count one loading step until that step has run, and none after.
     * releaseResources(0) resets it.
     */
    private boolean helpShown;

    /**
     * Text of footer menu 65538, built on entering that screen and dropped on leaving it.
     */
    private String footerText;

    /**
     * Initializes subsystems and loads the persisted settings.
     */
    public VineScreen(DCVine v) {
        midlet = v;
        game = new GameState();

        // Only whether property 5 exists is recorded here; the links themselves are parsed when
        // the links screen is entered.
        hasLinks = Device.getAppProperty(5) != null;

        adManager = Device.getTrialController();
        // The comparison reduces to adManager.enabled, because 4 is produced only when enabled is
        // true. Later, update stores whether the trial screen finished with code 4.
        adFlag = (adManager.enabled ? 4 : 2) == 4;

        try {
            // Wraps a small plain monospace system font with null image arguments. If construction
            // throws IOException, the font stays null and updateMenuItems hands null to setFonts.
            titleFont = new BitmapFont(null, null, Font.getFont(
                    Font.FACE_MONOSPACE,
                    Font.STYLE_PLAIN,
                    Font.SIZE_SMALL), 0, -1);
        } catch (IOException e) {
        }
        // Leaving no track recorded means the first switchMenu that picks a track always starts
        // playing it.
        musicTrack = -1;
        // -- Language detection --
        if (Device.getAppProperty(7) != null) {
            // When property 7 is set, the device's default language wins. Otherwise a single-entry
            // language list picks index 0, and anything else leaves the choice to the language
            // menu.
            languageIndex = Device.getDefaultLanguage();
        } else if (Device.getLanguages().length == 1) {
            // Single language entry — use it directly
            languageIndex = 0;
        }
        // else: languageIndex stays -1

        // -- Settings record --
        byte[] settingsBytes;
        // A saved record overrides the detection above. The code reads bytes 0, 2 and 3, so the
        // stored record must hold at least four bytes, as saveSettings writes.
        if ((settingsBytes = Device.loadRecord("vinesettings")) != null) {
            // Java bytes are signed, so a stored -1 (no language chosen) reads back as -1 and
            // keeps the language menu enabled through canOpen(8).
            languageIndex = settingsBytes[0];
            midlet.setLanguage(languageIndex);
            // Byte 2 is 1 for vibration on; any other value turns it off.
            Device.setVibrationEnabled(settingsBytes[2] == 1);
            linksVisited = settingsBytes[3] == 1;
        }
    }

    /**
     * Asks the next update to send gameplay back to state 9. Clearing musicTrack makes the next
     * switchMenu replay its track even if it equals the previous one.
     */
    public final void setResumePending() {
        resumePending = true;
        musicTrack = -1;
    }

    /**
     * Frame update: advances timers and runs the per-state logic.
     *
     * @param stateId current state ID
     * @param elapsed elapsed time since last frame in milliseconds
     * @return next state ID to transition to, or -1 to stay
     */
    public final int update(int stateId, int elapsed) {
        // Every frame requests a repaint except gameplay (state 26) in phase 0, where nothing else
        // here forces one.
        if (stateId != 26 || GameState.phase != 0) {
            AppMain.needsRepaint = true;
        }

        // Skip this update if flagged
        if (skipInput) {
            skipInput = false;
            // Returns 0 rather than the stay code -1, and nothing else runs this frame. The
            // frame's elapsed time is never added to any timer.
            return 0;
        }
        // Clear resume flag, return to gameplay unless already there
        if (resumePending) {
            resumePending = false;
            // The resume only redirects when the state is gameplay and its phase is not already 9.
            // In any other state the flag is simply dropped.
            if (stateId == 26 && GameState.phase != 9) {
                return 9;
            }
        }
        // Advance screen transition timers
        SceneRenderer.nextScreen = Math.max(0, SceneRenderer.nextScreen - elapsed);
        SceneRenderer.currentScreen += elapsed;
        switch (stateId) {
            case 18:
            case 19:
                // Example: with the initial 3000 ms and 50 ms frames, countdown reaches 0 after 60
                // frames. It first goes negative on the 61st frame, which returns -2.
                countdown -= elapsed;
                if (countdown < 0) {
                    return -2; // Countdown expired → auto-advance
                }
                break;
            case 20:
            case 21:
            case 22:
            case 27:
            case 30:
            {
                // Outcome of the links menu this frame: 0 keeps it open, 1 means a link was
                // opened, and 2 means leave without opening one.
                int result = 0;
                AppMain.needsRepaint = true;
                MenuScreen.animationTime += elapsed; // Advance menu animation phase

                // No links at all: leave the menu
                if (MenuScreen.links.length == 0) {
                    result = 2;
                } else {
                    // Determine which menu object to update
                    Menu active = null;
                    // requestedIndex picks the target: 0 or more is a link menu, -1 the cancel
                    // button and -2 the confirm button. dispatchKey changes it with the 4 and 6
                    // keys, and the branches below change it too.
                    if (MenuScreen.requestedIndex >= 0) {
                        active = MenuScreen.linkMenus[MenuScreen.requestedIndex];
                    } else if (MenuScreen.requestedIndex == -1) {
                        active = MenuScreen.cancelButton;
                    } else if (MenuScreen.requestedIndex == -2) {
                        active = MenuScreen.confirmButton;
                    }

                    // Only the menu already shown receives update(); when requestedIndex points
                    // elsewhere the new menu is activated first and updated from the next frame
                    // on.
                    if (MenuScreen.shownMenu != null && MenuScreen.shownMenu == active) {
                        int[] selectedResult;
                        // update() returns null while no choice has been made; element 1 of its
                        // result is compared with openCommand to tell an item choice from other
                        // results.
                        if ((selectedResult = MenuScreen.shownMenu.update(elapsed)) != null) {
                            // A negative shownIndex means a command button is showing. Choosing
                            // confirm (-2) goes back to the menu of the "nolink" entry remembered
                            // in nolinkIndex. Choosing cancel (-1) leaves with result 2.
                            if (MenuScreen.shownIndex < 0) {
                                if (MenuScreen.shownIndex == -2) {
                                    MenuScreen.requestedIndex = MenuScreen.nolinkIndex;
                                } else {
                                    result = 2;
                                }
                            } else if (selectedResult[1] == MenuScreen.openCommand) {
                                // Item chosen → open its link
                                MenuScreen.pendingUrl = MenuScreen.links[MenuScreen.shownIndex];
                                // A "nolink" entry cannot be opened, so its index is kept in
                                // nolinkIndex and the confirm button (-2) is shown; choosing that
                                // button later restores requestedIndex from nolinkIndex.
                                if (MenuScreen.pendingUrl.equals("nolink")) {
                                    MenuScreen.nolinkIndex = MenuScreen.shownIndex;
                                    MenuScreen.requestedIndex = -2;
                                } else {
                                    // When openUrl reports failure, the cancel button is requested
                                    // instead, so the user sees a dismissable screen rather than
                                    // nothing.
                                    if (AppMain.openUrl(MenuScreen.pendingUrl)) {
                                        result = 1; // URL handled
                                    } else {
                                        MenuScreen.requestedIndex = -1;
                                    }
                                }
                            } else {
                                result = 2;
                            }
                        }
                    } else {
                        // Different menu selected → switch to it
                        MenuScreen.shownIndex = MenuScreen.requestedIndex;
                        MenuScreen.shownMenu = active;
                        active.activate();
                    }

                    // Leaving resets both indices to 0 and clears the soft keys. It drops every
                    // menu object so no stale menu survives to the next entry.
                    if (result != 0) {
                        MenuScreen.shownIndex = 0;
                        MenuScreen.requestedIndex = 0;

                        Device.clearSoftKeys();

                        MenuScreen.shownMenu = null;
                        MenuScreen.linkMenus = null;
                        MenuScreen.cancelButton = null;
                        MenuScreen.confirmButton = null;
                        MenuScreen.arrowLeft = null;
                        MenuScreen.arrowRight = null;
                    }
                }

                // Exit code: 0=continue, 1=link opened, 2=leave
                if (result != 0) {
                    // Opening a link sets keepMusic, so the switchMenu that follows keeps the
                    // current track. Leaving without opening one lets switchMenu choose a track as
                    // usual.
                    keepMusic = result == 1;
                    return -3; // Exit menu
                }
            }
            break;
            case 23:
            case 24:
            case 25:
            case 28:
            case 29:
            {
                int adResult;
                // A nonzero result from adManager.update ends the trial screen. State 25 exits
                // with -3 and the other trial states advance with -2.
                if ((adResult = adManager.update(elapsed)) != 0) {
                    adFlag = adResult == 4;
                    if (stateId == 25) {
                        return -3;
                    }
                    return -2;
                }
            }
            break;
            case 26: // Gameplay
            {
                int subState;
                // Sub-state codes from the game map to next states: 1→9, 2→-2, 3→6, 5→11, 7→12,
                // 8→13; any other value stays.
                if ((subState = game.update(elapsed)) == 1) {
                    return 9;
                } else if (subState == 2) {
                    return -2;
                } else if (subState == 3) {
                    return 6;
                } else if (subState == 5) {
                    return 11;
                } else if (subState == 7) {
                    return 12;
                } else if (subState == 8) {
                    return 13;
                }
            }
            break;
            case 31: // End
            {
                int endResult;
                // Codes from the end screen map to next states: 1 goes to 9, 3 to 6 and 4 to 5.
                // Any other code stays.
                if ((endResult = GameState.updateEnd(elapsed)) == 1) {
                    return 9;
                } else if (endResult == 3) {
                    return 6;
                } else if (endResult == 4) {
                    return 5;
                }
            }
            break;
            case 32: // Stage intro
            {
                // showSkipKey is a one-shot request, set by this state after 58 s or by the gift
                // painting. Consuming it here installs the soft keys once.
                if (Stage.showSkipKey) {
                    Device.clearSoftKeys();
                    Device.setSoftKeys(1, 0);
                    Stage.showSkipKey = false;
                }
                Stage.time += elapsed;
                if (Stage.skipRequested) {        // Skip requested
                    Stage.skipRequested = false;
                    // fadeTime 0 means no fade. A skip starts it at 1, and a second skip during
                    // the fade does not restart it.
                    if (Stage.fadeTime == 0) {
                        Stage.fadeTime = 1; // Start fade-out
                    }
                }
                // Fade-out (1500ms) then transition
                if (Stage.fadeTime > 0) {
                    // Example: with 50 ms frames, fadeTime goes 1, 51, … and passes 1500 on the
                    // 30th frame, when nextState becomes 18. paintState draws the matching full
                    // cover.
                    if ((Stage.fadeTime += elapsed) > 1500) {
                        Stage.nextState = 18;
                    }
                }
                // Offer the skip key once after 58 seconds
                if (Stage.time > 58000 && Stage.skipKeyShown == false) {
                    Stage.showSkipKey = true;
                    Stage.skipKeyShown = true;
                }
                // Find the current panel
                int ti = 0;
                // Finds the first panel whose end time is not before Stage.time, stopping at the
                // last index. With the boundaries set in onEnterScreen, time 8000 gives panel 2,
                // since 7500 < 8000 ≤ 9000.
                while (Stage.panelTimes[ti] < Stage.time) {
                    ti++;
                    if (ti == Stage.panelTimes.length - 1) {
                        break;
                    }
                }
                if (ti <= 2) {
                    // During panels 0–2 the scroll eases along a sine from 0 at time 0 to 12000
                    // when the angle reaches 256 at panelTimes[2]. Past that time it is pinned at
                    // 12000.
                    Stage.scroll = (MathUtil.sin((Stage.time << 8) / Stage.panelTimes[2]) * 12000) >> 12;
                    if (Stage.time > Stage.panelTimes[2]) {
                        Stage.scroll = 12000;
                    }
                } else if (ti >= 9) {
                    // From panel 9 on, the scroll simply equals elapsed intro time, so those
                    // layers move steadily.
                    Stage.scroll = (Stage.time);
                }

                int advanceCode = Stage.nextState;
                Stage.nextState = 0;
                // Leaving the intro marks it seen and resets to level 0 before saving.
                // checkCondition(43) reads introSeen, so the intro is then no longer offered.
                if (advanceCode != 0) {
                    GameState.levelId = 0;
                    GameState.introSeen = true;
                    GameState.save();
                    game.reset();
                    return advanceCode;
                }
            }
            break;
            case 33: // Hurdle
            {
                int hurdleResult;
                // The hurdle screen returns 1 for state 9 and 6 for menu 20. Other results stay.
                if ((hurdleResult = GameState.updateHurdle(elapsed)) == 1) {
                    return 9;
                } else if (hurdleResult == 6) {
                    return 20;
                }
            }
            break;
            case 34: // Continue
            {
                int result;
                // The continue screen's result 9 leads to state 8 and result 8 to state 7.
                if ((result = GameState.updateContinue(elapsed)) == 9) {
                    return 8;
                } else if (result == 8) {
                    return 7;
                }
            }
            break;
            case 35: // Gift
            {
                if (Stage.showSkipKey) {
                    Device.clearSoftKeys();
                    Device.setSoftKeys(1, 0);
                    Stage.showSkipKey = false;
                }
                Stage.time += elapsed;
                Stage.giftTime += elapsed;

                // The gift menu receives updates only in gift phase 1, matching paintState, which
                // draws it only in that phase.
                if (Stage.giftPhase == 1) {
                    GameState.giftMenu.update(elapsed);
                }

                if (Stage.skipRequested) {
                    // Before phase 1, a skip jumps Stage.time to 15000. The text, which starts at
                    // 2000 ms and runs 7500 ms, is then finished and the figure has fully risen.
                    // The phase advances and the skip key is offered again. In phase 1, a skip
                    // leaves for state 21.
                    if (Stage.giftPhase != 1) {
                        // Move on to the gift box display
                        Stage.time = 15000;
                        Stage.giftTime = 0;
                        Stage.giftPhase++;
                        Stage.showSkipKey = true;
                    } else {
                        Stage.nextState = 21;
                    }
                    Stage.skipRequested = false;
                }

                int advanceCode = Stage.nextState;
                Stage.nextState = 0;
                if (advanceCode != 0) {
                    // Marking the gift received turns checkCondition(46) false from then on.
                    GameState.giftReceived = true;
                    GameState.save();
                    return advanceCode;
                }
            }
            break;
            case 36: // Bill
            {
                int result = GameState.updateBill(elapsed);
                // Only result 3 from the bill screen moves on, to state 22.
                if (result == 3) {
                    return 22;
                }
            }
            break;
            default:
                break;
        }
        // Count down the popup regardless of state
        if (popupTimer > 0) {
            popupTimer -= elapsed;
            if (popupTimer <= 0) {
                if (popup != null) {
                    popup.dismiss();
                    popup = null;
                }
            }
        }

        return -1;
    }

    /**
     * Frame render: dispatches to the per-state paint routines.
     */
    public final void paintState(int stateId, Graphics g) {
        switch (stateId) {
            case 18: // Title screen
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, Device.getScreenWidth(), Device.getScreenHeight());
                // splashImage and backgroundImage are loaded by loadGroup(5) and cleared by
                // releaseResources(5), so these states rely on that group being loaded.
                g.drawImage(splashImage, Device.getScreenWidth() >> 1, Device.getScreenHeight() >> 1,
                        Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 19: // Loading screen
            {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, Device.getScreenWidth(), Device.getScreenHeight());
                g.drawImage(backgroundImage, Device.getScreenWidth() >> 1, Device.getScreenHeight() >> 1,
                        Graphics.HCENTER | Graphics.VCENTER);
            }
            break;
            case 20:
            case 21:
            case 22:
            case 27:
            case 30:
            {
                SceneRenderer.paintBackdrop(g, stateId, 0);
                // Command button mode
                if (MenuScreen.shownIndex < 0) {
                    if (MenuScreen.shownIndex == -1) {
                        MenuScreen.cancelButton.paintAt(g, 0, 0);
                    }
                    if (MenuScreen.shownIndex == -2) {
                        MenuScreen.confirmButton.paintAt(g, 0, 0);
                    }
                    return;
                }

                // Normal item rendering mode
                if (MenuScreen.shownMenu != null) {
                    int listX = 0;
                    // With more than one link menu, the list shifts right by the arrow width plus
                    // 5 px to leave room for the left arrow.
                    if (MenuScreen.activeCount > 1) {
                        listX = MenuScreen.arrowRight.getWidth() + 5;
                    }
                    MenuScreen.shownMenu.paintAt(g, listX, 0);
                    if (MenuScreen.shownIndex > -1 && MenuScreen.activeCount > 1) {
                        // Arrows bob outward by 0–4 px, one step per 120 ms. For example,
                        // animationTime 720 gives 6 % 5 = 1 px.
                        int arrowBob = MenuScreen.animationTime / 120 % 5;
                        g.drawImage(MenuScreen.arrowLeft, 5 - arrowBob, Device.getScreenHeight() / 2, Graphics.LEFT | Graphics.VCENTER);
                        g.drawImage(MenuScreen.arrowRight, Device.getScreenWidth() - 5 + arrowBob, Device.getScreenHeight() / 2, Graphics.RIGHT | Graphics.VCENTER);
                    }
                }
            }
            break;
            case 23:
            case 24:
            case 25:
            case 28:
            case 29:
            {
                SceneRenderer.paintBackdrop(g, stateId, 0);
                // Show the subsystem screen while it is active
                TrialController ad = adManager;
                // The trial screen is drawn only while the controller is enabled and not finished.
                // The same guard routes keys in dispatchKey.
                if (ad.enabled && !ad.finished) {
                    if (ad.currentScreen != null) {
                        ad.currentScreen.paintAt(g, 0, 0);
                    }
                }
            }
            break;
            case 26: // Gameplay
                GameState.paintPlay(g);
                break;
            case 31: // End
                GameState.paintEnd(g);
                break;
            case 32: // Stage intro
            {
                Graphics gg = g;
                int ti = 0;
                // Same panel search as in update. Both must use the same rule, so the panel drawn
                // matches the one whose scroll update computed.
                while (Stage.panelTimes[ti] < Stage.time) {
                    ti++;
                    if (ti == Stage.panelTimes.length - 1) {
                        break;
                    }
                }
                // Times are relative to the panel's start. Example: time 8000 in panel 2 gives
                // panelElapsed 8000 − 7500 = 500 and panelLength 9000 − 7500 = 1500.
                int panelElapsed = Stage.time - (ti - 1 < 0 ? 0 : Stage.panelTimes[ti - 1]);
                int panelLength = Stage.panelTimes[ti] - (ti - 1 < 0 ? 0 : Stage.panelTimes[ti - 1]);

                int anchorW = SceneRenderer.screenWidth;
                int anchorH = SceneRenderer.screenHeight;

                switch (ti) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    {
                        boolean isNight = ti >= 7;
                        // figureBaseY is the vertical anchor of the centre figure, 70 px above
                        // half a screen up from the top, offset by half the sprite height.
                        int figureBaseY = -70 - (anchorH >> 1) + (SceneRenderer.altSprite.getBoundsH() >> 1);
                        // The scene can slide down by up to one screen height plus 70 px.
                        int slideRange = anchorH + 70;
                        int sceneY = 0; // vertical scene offset
                        int backY = 0;     // bobbing offset of the faces

                        // From panel 4 on the whole scene slides down by sceneY. During panel 4
                        // it eases with the panel's progress; in later panels slideTime and
                        // slideLength are both 1, so the angle is held at 256, the full offset.
                        if (ti >= 4) {
                            int slideTime = panelElapsed;
                            int slideLength = panelLength;
                            if (ti > 4) {
                                slideTime = 1;
                                slideLength = 1;
                            }
                            // Shifting right by 12 scales the sine result back to pixels. At the
                            // full angle, sceneY equals slideRange.
                            sceneY = 0 + (slideRange * MathUtil.sin((slideTime << 8) / slideLength) >> 12);
                            int bob = MathUtil.sin((slideTime << 9) / slideLength);
                            // bob >> 6 of a full 4096 is 64, and 64 × 64 = 4096, which >> 12
                            // leaves the multiplier 1. So the faces bob down at most anchorH/3,
                            // and squaring keeps the offset non-negative.
                            backY = anchorH / 3 * ((bob >> 6) * (bob >> 6)) >> 12;
                        }
                        if (ti >= 6 && ti <= 8) {
                            // Adds a further slide of one screen height. It ramps in over the
                            // first 2500 ms of panel 6, holds through panel 7 and ramps out across
                            // panel 8. phase2 2500 gives angle 256, the full anchorH.
                            int phase2 = 2500;
                            if (ti == 6 && panelElapsed < 2500) {
                                phase2 = panelElapsed;
                            } else if (ti == 8) {
                                phase2 = 2500 - Math.min(panelElapsed, 2500);
                            }
                            sceneY += anchorH * MathUtil.sin((phase2 << 8) / 2500) >> 12;
                        }
                        // Parallax level 0
                        int parallax_level0 = Stage.scroll;
                        Stage.skyLayer.setFrame(0);
                        int imgW = Stage.skyLayer.getBoundsW();
                        // The sky moves at scroll × 4 / 256. Java's % keeps the sign of the
                        // dividend, so tiling starts at or left of 0. Example: scroll 12000 gives
                        // 187, and with a 100 px tile the first tile starts at −87.
                        int sceneX = -(parallax_level0 << 2 >> 8) % imgW;
                        // The sky is skipped once the scene has slid a full screen down, since
                        // nothing of it would be visible.
                        if (sceneY < anchorH) {
                            while (sceneX < anchorW) {
                                Stage.skyLayer.paintFrame(gg, sceneX, sceneY);
                                sceneX += imgW;
                            }
                        }

                        // Sky colors
                        int nightColor = 6885016;
                        int duskColor = 8878283;
                        int skyColor = 10938111;
                        if (ti == 7) {
                            // Blend sky → dusk during the first quarter, then dusk → night
                            int quarter = panelLength >> 2;
                            int divisor = quarter;
                            int fromColor;
                            int toColor;
                            int elapsed;
                            if (panelElapsed < quarter) {
                                fromColor = skyColor;
                                toColor = duskColor;
                                elapsed = panelElapsed;
                            } else {
                                fromColor = duskColor;
                                toColor = nightColor;
                                elapsed = panelElapsed - quarter;
                            }
                            // A panel shorter than 4 ms would give a zero quarter. Raising it to 1
                            // keeps the division defined.
                            if (divisor == 0) {
                                divisor = 1; // prevent div by zero
                            }
                            skyColor = MathUtil.blendColor(fromColor, toColor, elapsed * 255 / divisor);
                        }
                        if (ti > 7) {
                            skyColor = nightColor;
                        }

                        gg.setColor(skyColor);
                        // Solid sky fills from the top down to the scene's current top edge.
                        gg.fillRect(0, 0, anchorW, 0 + sceneY);

                        if (ti < 7) {
                            // Inside this branch ti < 7, so isNight is false and the day horizon
                            // gradient is used.
                            SceneRenderer.fillGradient(gg, sceneY, sceneY, isNight ? SceneRenderer.nightHorizon : SceneRenderer.dayHorizon, skyColor);
                        }

                        // Spinner with sparkles
                        if (ti >= 6) {
                            SceneRenderer.spinner.setFrame(0);
                            if (ti >= 7) {
                                // The spinner's animation starts at the end of panel 6 and is
                                // clamped to one millisecond before its total duration, so it
                                // holds its last frame.
                                int phase4 = Stage.time - Stage.panelTimes[6];
                                SceneRenderer.spinner.advanceTime(phase4 > SceneRenderer.spinner.getTotalDuration()
                                        ? SceneRenderer.spinner.getTotalDuration() - 1 : phase4);
                            }

                            int spinX = SceneRenderer.screenWidth * 3 >> 2;
                            int spinY = 0 - (anchorH << 1) + sceneY;

                            // Reseeding with a fixed value each frame makes the random draws
                            // repeat, so the sparkles keep the same positions every frame.
                            MathUtil.setSeed(340L);
                            // Sparkles only appear after the spinner animation has finished. Until
                            // then phase5 is not positive and nothing is painted.
                            int phase5 = Stage.time - Stage.panelTimes[6] - SceneRenderer.spinner.getTotalDuration();
                            for (int i = 0; i < 15; i++) {
                                int x = MathUtil.nextRandom() % anchorW;
                                int y = spinY - anchorH / 4 + MathUtil.nextRandom() % anchorH;
                                Stage.sparkles.select(i % 3, 0, false);
                                Stage.sparkles.setFrame(0);

                                if (phase5 > 0) {
                                    Stage.sparkles.advanceTime(phase5 > Stage.sparkles.getTotalDuration()
                                            ? Stage.sparkles.getTotalDuration() - 1 : phase5);
                                    Stage.sparkles.paintFrame(gg, x, y);
                                }
                            }
                            SceneRenderer.spinner.paintFrame(gg, spinX, spinY);
                        }
                        // Vine bars of the back level
                        SceneRenderer.bar.setFrame(isNight ? 1 : 0);
                        int imgW4 = SceneRenderer.bar.getBoundsW();
                        // The bar layer moves one pixel per 62 ms of intro time, independent of
                        // the scroll.
                        sceneX = -(Stage.time / 62) % imgW4;
                        while (sceneX < anchorW) {
                            SceneRenderer.bar.paintFrame(gg, sceneX, sceneY);
                            sceneX += imgW4;
                        }

                        // Stars
                        int horizonY = sceneY;
                        // A fixed seed again gives every star the same base position each frame.
                        // The gift scene reuses this seed for its stars.
                        MathUtil.setSeed(3423L);
                        for (int i = 0; i < 40; i++) {
                            int x = MathUtil.nextRandom();
                            int y = MathUtil.nextRandom();
                            int t = Stage.time;

                            x += MathUtil.cos(t * (50 + (i & 3) * 10 - 60) >> 8) << 3 >> 12;
                            y += MathUtil.sin(t * (80 + (i & 3) * 20 - 60) >> 8) * 3 >> 12;
                            switch (i & 1) {
                                case 0:
                                    // Shift binds looser than +, so the shift is 5 for even i and
                                    // 6 for odd i. Example at t = 6400: even stars move x +200, y
                                    // +50, and odd stars x +100, y +100.
                                    x += t >> 5 + (i & 1);
                                    y += t >> 7;
                                    break;
                                case 1:
                                    x += t >> 5 + (i & 1);
                                    y += t >> 6;
                                    break;
                                default:
                                    break;
                            }
                            int starX = (x - (parallax_level0 * 17 >> 8)) % anchorW;
                            int starY = (y + sceneY) % anchorH;
                            // Stars are drawn only in daytime panels, in the band below horizonY −
                            // ¾ of the screen height. Frame row 0 is used below the horizon and
                            // row 5 above it.
                            if (starY > horizonY - (anchorH * 3 >> 2) && !isNight) {
                                SceneRenderer.starSprite.select(starY > horizonY ? 0 : 5, 0, false);
                                SceneRenderer.starSprite.setFrame(i & 1);
                                SceneRenderer.starSprite.paintFrame(gg, starX, starY);
                            }
                        }

                        // Parallax level 1: the trees
                        int midline2 = 1125 + (anchorW >> 1) - (parallax_level0 * 24 >> 8);

                        Stage.nearTrees.setFrame(0);
                        int trees1tileW = Stage.nearTrees.getBoundsW();
                        int trees1ScreenX = -(parallax_level0 * 21 >> 8) % trees1tileW;

                        while (trees1ScreenX < anchorW) {
                            // A tree tile is drawn only while a point two tiles to its right is
                            // still left of midline2. Trees therefore stop short of the figure
                            // column.
                            if (trees1ScreenX + (trees1tileW << 1) < midline2) {
                                Stage.nearTrees.paintFrame(gg, trees1ScreenX, sceneY);
                            }
                            trees1ScreenX += trees1tileW;
                        }

                        // Parallax level 2: the trees far away
                        Stage.farTrees.setFrame(0);
                        int trees2tileW = Stage.farTrees.getBoundsW();
                        int trees2ScreenX = -(parallax_level0 * 24 >> 8) % trees2tileW;
                        while (trees2ScreenX < anchorW) {
                            if (trees2ScreenX + (trees2tileW << 1) < midline2) {
                                Stage.farTrees.paintFrame(gg, trees2ScreenX, sceneY);
                            }
                            trees2ScreenX += trees2tileW;
                        }

                        // Ground line y for the button sprite, half its sprite height above the
                        // bottom and shifted by the scene slide.
                        int parallax_level3 = anchorH - Stage.groundLayer.getBoundsH() / 2 + sceneY;

                        int buttonH1 = SceneRenderer.buttonSprite2.getBoundsH();
                        if (parallax_level3 - buttonH1 > 0) {
                            int figureX = midline2;
                            int figureY = figureBaseY + sceneY;
                            SceneRenderer.arrow.setFrame(isNight ? 1 : 0);
                            int arrowH = SceneRenderer.arrow.getBoundsH();
                            // The arrow column is tiled from one arrow height below the figure
                            // down past the screen bottom.
                            for (int k = figureY + arrowH; k < SceneRenderer.screenHeight + arrowH; k += arrowH) {
                                SceneRenderer.arrow.paintFrame(gg, figureX, k);
                            }
                        }

                        if (0 - buttonH1 < anchorH) {
                            int z = sceneY;
                            if (sceneY < 0) {
                                z = 0;
                            }
                            // The clip's top follows the scene's top edge, but not above 0. The
                            // button sprite is then never drawn above the slid scene, and the full
                            // clip is restored straight after.
                            gg.setClip(0, z, anchorW, anchorH);
                            SceneRenderer.buttonSprite2.paintFrame(gg, midline2, parallax_level3);
                            gg.setClip(0, 0, anchorW, anchorH);
                        }

                        if (figureBaseY + sceneY > 0) {
                            int figureX = midline2;
                            int figureY = figureBaseY + sceneY;
                            SceneRenderer.altSprite.setFrame(isNight ? 1 : 0);
                            SceneRenderer.altSprite.paintFrame(gg, figureX, figureY);
                            for (int k = 0; k < SceneRenderer.frames.length; k++) {
                                // Each piece is offset from the figure by values from the
                                // alternate sprite's frame data, with columns 1 and 2 for x and y.
                                int pieceX = figureX + MathUtil.frameValue(SceneRenderer.altSprite, k, 1);
                                int pieceY = figureY + MathUtil.frameValue(SceneRenderer.altSprite, k, 2);
                                if (ti == 8 && k > 0) {
                                    pieceX = pieceX + (MathUtil.sin((Stage.time >> 2) + k * 400) * (panelElapsed * 30 / panelLength) >> 12)
                                            + panelElapsed * (anchorW >> 1) / panelLength;
                                    // In panel 8 every piece except 0 drifts right up to half a
                                    // screen and falls quadratically. Panel 8 lasts 10000 ms, so
                                    // at 5000 ms with height 320 the fall is (25,000,000 >> 5) ×
                                    // 320 / (100,000,000 >> 5) = 80 px, a quarter of the height.
                                    pieceY += (panelElapsed * panelElapsed >> 5) * anchorH / (panelLength * panelLength >> 5);
                                }
                                SceneRenderer.frames[k].paintFrame(gg, pieceX, pieceY);
                            }
                        }

                        // Parallax level 4
                        Stage.groundLayer.setFrame(0);
                        int imgW2 = Stage.groundLayer.getBoundsW();
                        // Ground moves at scroll × 30 / 256 and grass at scroll × 32 / 256. The
                        // faster layers read as nearer.
                        sceneX = -(Stage.scroll * 30 >> 8) % imgW2;
                        while (sceneX < anchorW) {
                            Stage.groundLayer.paintFrame(gg, sceneX, anchorH + sceneY);
                            sceneX += imgW2;
                        }
                        // Parallax level 5
                        imgW2 = Stage.grassLayer.getBoundsW();
                        sceneX = -(Stage.scroll << 5 >> 8) % imgW2;
                        while (sceneX < anchorW) {
                            Stage.grassLayer.paintFrame(gg, sceneX, anchorH + sceneY);
                            sceneX += imgW2;
                        }

                        for (int k = 0; k < 2; k++) {
                            int centerX = anchorW >> 1;
                            int centerY = anchorH >> 1;
                            // (1 − 2k) makes the two faces sway in opposite directions, +3 for k =
                            // 0 and −3 for k = 1.
                            int swayX = centerX + (MathUtil.sin(Stage.time * ((1 - (k << 1)) * 3) / 4 * 3 >> 5) * 20 >> 12);
                            int swayY = centerY + (MathUtil.sin(Stage.time * ((1 - (k << 1)) * 3) / 4 * 3 >> 5) * 20 >> 12);
                            int faceX = swayX + k * 30;
                            int faceY = swayY + k * 30;
                            faceX += MathUtil.sin(Stage.time * (k + 1 << 1) / 10 << 2 >> 3) * 40 >> 12;
                            faceY += MathUtil.sin(Stage.time * (k + 1 << 1) / 10 << 2 >> 4) * 40 >> 12;
                            // Frames advance every 128 ms. The second face is 32 ms ahead, so the
                            // two don't change frames in step.
                            SceneRenderer.faceImages[0].setFrame((Stage.time + (k << 5) >> 7) % SceneRenderer.faceImages[0].getFrameCount());
                            // The +1 on even coordinates draws the face at odd pixel positions
                            // only.
                            SceneRenderer.faceImages[0].paintFrame(gg, faceX + ((faceX & 1) == 0 ? 1 : 0),
                                    faceY + ((faceY & 1) == 0 ? 1 : 0) + backY);
                            SceneRenderer.barImage.select(1, -1, false);
                            SceneRenderer.barImage.setFrame(Stage.time / 50 % SceneRenderer.barImage.getFrameCount());
                            SceneRenderer.barImage.paintFrame(gg, faceX, faceY + backY);
                        }

                        Stage.hedgeLayer.setFrame(isNight ? 1 : 0);
                        imgW2 = Stage.hedgeLayer.getBoundsW();
                        sceneX = -(Stage.scroll * 24 >> 8) % imgW2;
                        while (sceneX < anchorW) {
                            Stage.hedgeLayer.paintFrame(gg, sceneX, sceneY);
                            sceneX += imgW2;
                        }
                        SceneRenderer.cross.setFrame(isNight ? 1 : 0);
                        int imgW3 = SceneRenderer.cross.getBoundsW();
                        for (sceneX = -(Stage.scroll * 24 >> 8) % imgW3; sceneX < anchorW; sceneX += imgW3) {
                            SceneRenderer.cross.paintFrame(gg, sceneX, sceneY);
                        }

                        if (ti == 0) { // Fade-in of the first panel
                            int fade;
                            // The fade cover drops from 65536 to 0 over panel 0. At 1000 ms of the
                            // 2000 ms panel it is 65536 − 32768 = 32768.
                            if ((fade = 65536 - (panelElapsed << 16) / panelLength) >= 0) {
                                SceneRenderer.paintFade(gg, fade, SceneRenderer.screenWidth >> 1, SceneRenderer.screenHeight >> 1, Stage.time >> 3);
                            }
                        }

                        if (ti == 5) {
                            // Typewriter text
                            String shownText = Stage.texts[0].substring(0, Stage.texts[0].length() * Math.min(panelElapsed, panelLength >> 1) / (panelLength >> 1));
                            GameState.largeFont.drawText(gg, shownText, anchorW - GameState.largeFont.measureWidth(Stage.texts[0]) >> 1, (anchorH << 2) / 5, Graphics.LEFT | Graphics.BOTTOM);
                        }
                    }
                    break;

                    default: // Panel 9+
                    {
                        int parallax_level0 = Stage.scroll;
                        Stage.skyLayer.setFrame(1);
                        int imgW = Stage.skyLayer.getBoundsW();
                        int bx = -(parallax_level0 << 2 >> 8) % imgW;
                        while (bx < anchorW) {
                            Stage.skyLayer.paintFrame(gg, bx, 0);
                            bx += imgW;
                        }

                        // Rising particles
                        MathUtil.setSeed(1324L);
                        for (int i = 0; i < 100; i++) {
                            int x = MathUtil.nextRandom() % anchorW;
                            int y = -(MathUtil.nextRandom() % anchorH) + (Stage.time * (4 + ((i & 3) << 1)) >> 8);
                            x = x % anchorW;
                            y = y % anchorH;
                            x = x + (MathUtil.sin(Stage.time / (2 + (i & 3))) * 3 >> 12);
                            y = y + (MathUtil.sin(Stage.time / (3 + (i & 3))) << 2 >> 12);
                            // Particles with i above 30 use one colour and the rest another. Even
                            // ones are 2 px squares and odd ones 3 px.
                            if (i > 30) {
                                gg.setColor(5375574);
                            } else {
                                gg.setColor(4656253);
                            }
                            if ((i & 1) == 0) {
                                gg.fillRect(x, y, 2, 2);
                            } else {
                                gg.fillRect(x, y, 3, 3);
                            }
                        }

                        // Middle parallax layer 1
                        Stage.nearTrees.setFrame(1);
                        int imgW24 = Stage.nearTrees.getBoundsW();
                        int sceneX = -(parallax_level0 * 11 >> 8) % imgW24;
                        while (sceneX < anchorW) {
                            Stage.nearTrees.paintFrame(gg, sceneX, 0);
                            sceneX += imgW24;
                        }

                        // Middle parallax layer 2
                        Stage.farTrees.setFrame(1);
                        int imgW26 = Stage.farTrees.getBoundsW();
                        sceneX = -(parallax_level0 * 14 >> 8) % imgW26;
                        while (sceneX < anchorW) {
                            Stage.farTrees.paintFrame(gg, sceneX, 0);
                            sceneX += imgW26;
                        }

                        // Floating creatures
                        MathUtil.setSeed(1324L);
                        int margin = 20;
                        for (int i = 0; i < 15; i++) {
                            int x = MathUtil.nextRandom() % anchorW;
                            int y = -(MathUtil.nextRandom() % anchorH) + (Stage.time * (6 + ((i & 3) << 1)) >> 8);

                            x = x - Stage.scroll / (9 + (i & 1)) + (MathUtil.sin(Stage.time / (3 + (i & 1))) * 7 >> 12);
                            y = y + (MathUtil.sin(Stage.time / (4 + (i + 1 & 1))) * 13 >> 12);

                            // x wraps into a band 20 px wider than the screen on each side, so
                            // creatures leave one edge and re-enter the other. Example with width
                            // 240: x = −50 becomes 230, and −20 + 230 % 280 = 210.
                            int bandWidth = anchorW + margin + margin;
                            while (x < -margin) {
                                x += bandWidth;
                            }
                            x = -margin + x % bandWidth;

                            int bandHeight = anchorH + margin + margin;
                            y = -margin + y % bandHeight;

                            Stage.creatures.setFrame(i & 1);
                            Stage.creatures.paintFrame(gg, x, y);
                        }

                        // Middle parallax layer 3
                        Stage.hedgeLayer.setFrame(1);
                        int imgW2 = Stage.hedgeLayer.getBoundsW();
                        sceneX = -(parallax_level0 * 14 >> 8) % imgW2;
                        while (sceneX < anchorW) {
                            Stage.hedgeLayer.paintFrame(gg, sceneX, 0);
                            sceneX += imgW2;
                        }

                        // Foreground parallax layer 1
                        Stage.groundLayer.setFrame(1);
                        int imgW71 = Stage.groundLayer.getBoundsW();
                        sceneX = -(parallax_level0 * 20 >> 8) % imgW71;
                        while (sceneX < anchorW) {
                            Stage.groundLayer.paintFrame(gg, sceneX, anchorH);
                            sceneX += imgW71;
                        }

                        // Foreground parallax layer 2
                        Stage.grassLayer.setFrame(1);
                        imgW26 = Stage.grassLayer.getBoundsW();
                        sceneX = -(Stage.scroll * 22 >> 8) % imgW26;
                        while (sceneX < anchorW) {
                            Stage.grassLayer.paintFrame(gg, sceneX, anchorH);
                            sceneX += imgW26;
                        }

                        if (ti >= 12) {
                            if (ti == 12) {
                                // Banner crossing the screen
                                int bx1 = anchorW + 10;
                                int by0 = anchorH >> 3;
                                int by1 = anchorH * 3 >> 2;
                                // In panel 12 the banner moves linearly from (−10, H/8) to (W +
                                // 10, 3H/4) over the panel, plus a circular wobble of radius 5 px.
                                int bannerX = -10 + (bx1 - -10) * panelElapsed / panelLength;
                                int bannerY = by0 + (by1 - by0) * panelElapsed / panelLength;
                                bannerX += MathUtil.cos(Stage.time * 80 >> 8) * 5 >> 12;
                                bannerY += MathUtil.sin(Stage.time * 80 >> 8) * 5 >> 12;
                                SceneRenderer.banner.setFrame(0);
                                SceneRenderer.banner.advanceTime(panelElapsed);
                                SceneRenderer.banner.paintFrame(gg, bannerX, bannerY);
                            }
                            // During panel 12 the text advances with the panel's progress.
                            // Afterwards it is given 100 of 100, which draws it in its finished
                            // state.
                            Stage.paintText(gg, ti > 12 ? 100 : panelElapsed, ti > 12 ? 100 : panelLength, Stage.textLines, anchorH >> 1);
                        }
                        if (ti == 9) { // Fade-in of panel 9
                            int fade;
                            // Panel 9 fades in over its first 2500 ms, with the elapsed time
                            // capped so the cover ends at 0.
                            if ((fade = 65536 - (Math.min(panelElapsed, 2500) << 16) / 2500) >= 0) {
                                SceneRenderer.paintFade(gg, fade, SceneRenderer.screenWidth >> 1, SceneRenderer.screenHeight >> 1, Stage.time >> 3);
                            }
                        }
                    }
                    break;
                }
                if (Stage.fadeTime > 0) { // Fade-out after skipping
                    // The skip fade covers in proportion to fadeTime and is drawn fully covering
                    // once it passes 1500 ms, matching the handover in update.
                    SceneRenderer.paintFade(gg, Stage.fadeTime > 1500 ? 65536 : (Stage.fadeTime << 16) / 1500, SceneRenderer.screenWidth >> 1, SceneRenderer.screenHeight >> 1, Stage.time >> 3);
                }
            }
            break;
            case 33: // Hurdle
                SceneRenderer.paintHurdle(g);
                break;
            case 34: // Continue
                GameState.paintContinue(g);
                break;
            case 35: // Gift
            {
                Graphics gg = g;
                int anchorW = SceneRenderer.screenWidth;
                int anchorH = SceneRenderer.screenHeight;
                gg.setColor(0xA6E6FF);
                gg.fillRect(0, 0, anchorW, anchorH);
                // The gift scene uses a fixed sky and day gradient with no sliding. Every layer is
                // positioned from the screen size and Stage.time alone.
                SceneRenderer.fillGradient(gg, anchorH, anchorH, SceneRenderer.dayHorizon, 0xA6E6FF);
                int drift = Stage.time * 17 >> 8;
                // Star particles
                MathUtil.setSeed(3423L);
                for (int i = 0; i < 30; i++) {
                    int z = MathUtil.nextRandom();
                    int starY = MathUtil.nextRandom();
                    int t = Stage.time;
                    z += MathUtil.cos(t * (50 + (i & 3) * 10 - 60) >> 8) << 3 >> 12;
                    starY += MathUtil.sin(t * (80 + (i & 3) * 20 - 60) >> 8) * 3 >> 12;
                    switch (i & 1) {
                        case 0:
                            z += t >> 5 + (i & 1);
                            starY += t >> 7;
                            break;
                        case 1:
                            z += t >> 5 + (i & 1);
                            starY += t >> 6;
                            break;
                        default:
                            break;
                    }
                    // Stars use the same seed and drift rule as the intro stars, with a horizontal
                    // offset of drift × 19 / 256.
                    int starX = (z + (drift * 19 >> 8)) % anchorW;
                    starY = starY % anchorH;
                    SceneRenderer.starSprite.select(5, 0, false);
                    SceneRenderer.starSprite.setFrame(i & 1);
                    SceneRenderer.starSprite.paintFrame(gg, starX, starY);
                }

                SceneRenderer.spinner.setFrame(0);
                SceneRenderer.spinner.paintFrame(gg, anchorW / 4, anchorH / 4);
                int barY = (anchorH >> 1) + (SceneRenderer.bar.getBoundsH() >> 1);
                SceneRenderer.bar.setFrame(0);
                int imgW4 = SceneRenderer.bar.getBoundsW();
                for (int sceneX = -(Stage.time / 62) % imgW4; sceneX < anchorW; sceneX += imgW4) {
                    SceneRenderer.bar.paintFrame(gg, sceneX, barY);
                }

                // The figure rises during the first 1500 ms
                int riseTime = Stage.time;
                if (riseTime > 1500) {
                    riseTime = 1500;
                }
                int rise = MathUtil.sin((riseTime << 8) / 1500);
                int figureX = anchorW >> 1;
                int figureY = (anchorH >> 1) + SceneRenderer.altSprite.getBoundsH() / 2 + anchorH - (anchorH * rise >> 12);
                int arrowH = SceneRenderer.arrow.getBoundsH();
                int arrowY = figureY + arrowH;
                SceneRenderer.arrow.setFrame(0);
                while (arrowY < SceneRenderer.screenHeight + arrowH) {
                    SceneRenderer.arrow.paintFrame(gg, figureX, arrowY);
                    arrowY += arrowH;
                }

                SceneRenderer.altSprite.paintFrame(gg, figureX, figureY);

                for (int kk = 0; kk < SceneRenderer.frames.length; kk++) {
                    SceneRenderer.frames[kk].paintFrame(gg,
                            figureX + MathUtil.frameValue(SceneRenderer.altSprite, kk, 1),
                            figureY + MathUtil.frameValue(SceneRenderer.altSprite, kk, 2));
                }

                int crossW = SceneRenderer.cross.getBoundsW();
                for (int z = 0; z < anchorW; z += crossW) {
                    SceneRenderer.cross.paintFrame(gg, z, anchorH + SceneRenderer.cross.getBoundsH() / 3);
                }

                // Scrolling text
                int textTime = Stage.time - 2000;
                if (textTime > 0) {
                    Stage.paintText(gg, textTime, 7500, Stage.textLines, anchorH >> 1);
                    if (textTime > 7500 && Stage.skipKeyShown == false) {
                        Stage.showSkipKey = true;
                        Stage.skipKeyShown = true;
                    }
                }

                // Gift box panel grows in over 512 ms
                if (Stage.giftPhase == 1) {
                    // Scale is fixed-point with 16 fraction bits. At giftTime 256 it is 32768,
                    // which is half size, and the menu is drawn inside the panel only once scale
                    // reaches 65536.
                    int scale = (Math.min(Stage.giftTime, 512) << 16) / 512;
                    int panelW = GameState.giftWidth * scale >> 16;
                    int panelH = GameState.giftHeight * scale >> 16;
                    int panelX = anchorW - panelW >> 1;
                    int panelY = anchorH - panelH >> 1;
                    SceneRenderer.fillPanel(gg, panelX, panelY, panelW, panelH);
                    if (scale >= 65536) {
                        GameState.giftMenu.paintAt(gg, panelX, panelY);
                    }
                }
            }
            break;
            case 36: // Bill
                SceneRenderer.paintBackdrop(g, stateId, 0);
                GameState.paintBill(g);
                break;
            default:
                break;
        }
    }

    /**
     * Runs when a menu or screen becomes current. It saves game or settings for some commands and
     * runs the new id's initialisation. It then chooses music unless keepMusic is set, and finally
     * records the new Menu that runCommand and dispatchKey read selections from.
     */
    public final void switchMenu(int command, int id, Menu menu) {
        // Command 11 or 42 into menu 0 saves the game, and command 10 saves the settings, before
        // the new menu is set up.
        if ((command == 11 || command == 42) && id == 0) {
            GameState.save();
        }
        if (command == 10) {
            saveSettings();
        }
        if (command == 22) {
            Device.refreshDisplay();
        }

        // State-specific initialization
        switch (id) {
            case 0:
                // Command 4 into menu 0 persists the settings as well.
                if (command == 4) {
                    saveSettings();
                }
                break;
            case 10:
                // Only the first command that reaches menu 10 is kept; checkCondition(44) reads
                // it once and clears it back to -1.
                if (pauseCommand == -1) {
                    pauseCommand = command;
                }
                break;
            case 36:
                GameState.billShown = true;
                break;
            case 19:
                // The loading screen 19 waits 5000 ms. State 18 uses whatever countdown already
                // holds, 3000 at construction.
                countdown = 5000;
                break;
            case 31:
                GameState.initEnd();
                break;
            case 33:
                GameState.initHurdle();
                break;
            case 32:
            case 35:
                // The intro and the gift scene share Stage and both start from Stage.reset.
                // onEnterScreen then loads each one's sprites.
                Stage.reset();
                break;
            case 34:
                GameState.initContinue();
                break;
            default:
                break;
        }

        if (keepMusic) {
            keepMusic = false;
        } else {
            // Pick the music track for the new menu
            int track = -1;
            switch (id) {
                case 26:
                    // Gameplay music depends on the mode. Practice uses one track, worlds below 3
                    // another, and the last world and the remaining worlds each their own.
                    if (GameState.practiceMode) {
                        track = 131088;
                    } else if (GameState.worldIndex < 3) {
                        track = 131085;
                    } else if (GameState.worldIndex == GameState.worldCount - 1) {
                        track = 131084;
                    } else {
                        track = 131083;
                    }
                    break;
                case 31:
                case 34:
                    track = 131083;
                    break;
                case 32:
                    track = 131087;
                    break;
                case 33:
                case 35:
                    track = 131086;
                    break;
                case 0:
                case 1:
                case 2:
                case 3:
                case 5:
                case 13:
                case 14:
                case 15:
                case 16:
                case 36:
                case 65536:
                case 65537:
                    track = 131084; // menu track
                    break;
                default:
                    break;
            }

            // No track stops the music. The same track as before is not restarted, and musicTrack
            // = -1, as set by setResumePending and onSoundPrompt, forces it to play again.
            if (track == -1) {
                Device.stopMusic();
            } else if (track != musicTrack) {
                Device.playSound(track, -1);
            }
            musicTrack = track;
        }

        // currentMenu must be set after the music choice, since later calls to runCommand and
        // dispatchKey read selections and toggles from it.
        currentMenu = menu;
    }

    public final void dispatchKey(int state, int keyCode, int keyAction) {
        int keyChar = Device.getKeyChar(keyCode);
        // Fire key or the matching soft key
        boolean confirm = keyAction == 0 && keyChar == '5' || keyAction == 3 && Device.getKeyType(keyCode) == 0;

        switch (state) {
            case 0:
                // Cheat code entry
                if (keyAction == 0 && Device.getAppProperty(16) != null) {
                    if (keyHistory == null) {
                        keyHistory = new int[cheatSequence.length];
                    }
                    keyHistory[keyHistoryIndex % cheatSequence.length] = keyChar;
                    boolean mismatch = false;
                    for (int i = 0; i < cheatSequence.length && !mismatch; i++) {
                        // After the new key is written at keyHistoryIndex % 8, the loop reads
                        // slots from index + 1 to index + 8, oldest first. The newest key is
                        // therefore compared with the last element of the sequence. Slots not yet
                        // written hold 0, which never matches, so fewer than eight keys cannot
                        // trigger it.
                        if (keyHistory[(keyHistoryIndex + i + 1) % cheatSequence.length] != cheatSequence[i]) {
                            mismatch = true;
                        }
                    }
                    if (!mismatch) {
                        GameState.unlockAll();
                        // The popup is ¾ of the screen width and ¾ of the height less the soft-key
                        // bar, centred. On a 240×320 screen with a 20 px bar that gives 180×220 at
                        // (30, 50).
                        int popupW = Device.getScreenWidth() - (Device.getScreenWidth() >> 2);
                        int popupH = Device.getScreenHeight() - (Device.getScreenHeight() >> 2) - Device.getSoftKeyHeight();
                        int popupX = Device.getScreenWidth() - popupW >> 1;
                        int popupY = Device.getScreenHeight() - popupH >> 1;
                        // The popup is removed by the countdown in update after 2000 ms.
                        popupTimer = 2000;
                        popup = new Menu();
                        popup.setup(1, 2, 3);
                        popup.setStyle(4);
                        popup.setItem(0, 1, Device.getString(25), null, -1);
                        popup.setBounds(popupX, popupY, popupW, popupH);
                    }
                    // The index advances after every counted key, including a match, so the buffer
                    // keeps rolling.
                    keyHistoryIndex++;
                }
                break;

            case 8:
                // Keys 2 and 8 preview the language at the menu's current selection, then return
                // from this method.
                if (keyAction == 0 && (keyChar == '2' || keyChar == '8')) {
                    int selected = currentMenu.getSelectedIndex();
                    Device.previewLanguage(Device.getLanguages()[selected][1]);
                    return;
                }
                break;

            case 19:
            case 18:
                // Any confirm key skips the screen
                if (confirm) {
                    // Setting countdown to 0 skips on the next update only if that frame's elapsed
                    // time is positive, because update advances only when countdown drops below 0.
                    countdown = 0;
                    return;
                }
                break;

            case 20:
            case 21:
            case 22:
            case 27:
            case 30: {
                if (MenuScreen.shownMenu != null) {
                    if (MenuScreen.linkMenus != null) {
                        int value = 0;
                        if (keyAction == 0) {
                            value = Device.getKeyChar(keyCode);
                        }
                        // 4 and 6 keys switch between menus
                        if (MenuScreen.shownIndex >= 0) {
                            // Keys 4 and 6 step requestedIndex backward or forward with
                            // wrap-around. With three menus, 4 at index 0 gives 2. update then
                            // activates the new menu.
                            if (value == '4') {
                                if (--MenuScreen.requestedIndex < 0) {
                                    MenuScreen.requestedIndex = MenuScreen.linkMenus.length - 1;
                                }
                            } else if (value == '6') {
                                if (++MenuScreen.requestedIndex > MenuScreen.linkMenus.length - 1) {
                                    MenuScreen.requestedIndex = 0;
                                }
                            }
                        }
                    }
                    // The key also always reaches the shown menu, including 4 and 6 after they
                    // changed requestedIndex.
                    MenuScreen.shownMenu.keyPressed(keyCode, keyAction);
                }
            }
            return;

            case 23:
            case 24:
            case 25:
            case 28:
            case 29: {
                // Delegate to the subsystem screen while it is active
                TrialController subsystem = adManager;
                TrialController screen = subsystem;
                if (subsystem.enabled && !screen.finished) {
                    if (screen.currentScreen != null) {
                        screen.currentScreen.keyPressed(keyCode, keyAction);
                    }
                }
            }
            return;

            case 34:
            case 36:
            case 33:
            case 31:
            case 26:
                GameState.handleKey(keyCode, keyAction);
                return;

            case 35:
            case 32:
                // In the intro, pressing 5 or action 3 on key code 14 or 1 requests a skip. update
                // turns the request into a fade-out.
                if (state == 32) {
                    if (keyAction == 0 && Device.getKeyChar(keyCode) == '5') {
                        Stage.skipRequested = true;
                    } else {
                        if (keyAction == 3 && (keyCode == 14 || keyCode == 1)) {
                            Device.clearSoftKeys();
                            Stage.skipRequested = true;
                        }
                    }
                }
                // In the gift scene the key first reaches the gift menu during phase 1. The same
                // keys then request a skip, which update turns into advancing the phase or
                // leaving.
                if (state == 35) {
                    if (Stage.giftPhase == 1) {
                        GameState.giftMenu.keyPressed(keyCode, keyAction);
                    }
                    if (keyAction == 0 && Device.getKeyChar(keyCode) == '5') {
                        Stage.skipRequested = true;
                    } else {
                        if (keyAction == 3 && (keyCode == 14 || keyCode == 1)) {
                            Device.clearSoftKeys();
                            Stage.skipRequested = true;
                        }
                    }
                }
                // A 5 press gets here in both states, so it also clears the soft keys. The
                // action-3 path cleared them above.
                if (keyAction == 0 && Device.getKeyChar(keyCode) == '5') {
                    Device.clearSoftKeys();
                    Stage.skipRequested = true;
                }
                return;

            default:
                break;
        }
    }

    /**
     * Checks conditional flags for menu entry visibility.
     */
    public final boolean checkCondition(int which) {
        boolean result = false;
        switch (which) {
            case 37:
                // No language selected
                if (languageIndex == -1) {
                    result = true;
                } else {
                    result = false;
                }
                break;
            case 38:
                result = optionFlag;
                break;
            case 39:
                result = true;
                break;
            case 40:
                result = false;
                break;
            case 41:
                // adManager.handleKey is used as a yes/no query here, with codes 3 and 5 for
                // conditions 41 and 42.
                result = adManager.handleKey(3);
                break;
            case 42:
                result = adManager.handleKey(5);
                break;
            case 43:
                // Condition 43 holds only in normal play, outside practice and post-game modes,
                // before the intro has been seen.
                if (!GameState.postGameMode && !GameState.practiceMode && !GameState.introSeen) {
                    result = true;
                } else {
                    result = false;
                }
                break;
            case 44:
                // Consumed on read
                boolean v = (pauseCommand == 32);
                pauseCommand = -1;
                result = v;
                break;
            case 45:
                // True only the first time for the selected slot
                if (GameState.getLevelState(GameState.levelId) == 0 && GameState.levelId < 42) {
                    // Shift binds looser than +, so the bit is 1 << (slot + 1); slot 0 uses bit 2.
                    // Setting the bit makes the check true only once per slot, and only for a
                    // level whose state is 0 below 42.
                    int bit = 1 << GameState.selectedSlot + 1;
                    result = (GameState.visitedMask & bit) == 0;
                    GameState.visitedMask |= bit;
                } else {
                    result = false;
                }
                break;
            case 46:
                // The gift is offered once level 42 or above is reached outside post-game mode,
                // until update's gift state marks it received.
                if (GameState.levelId >= 42 && !GameState.giftReceived && !GameState.postGameMode) {
                    result = true;
                } else {
                    result = false;
                }
                break;
            case 47:
                result = GameState.postGameMode;
                break;
            case 48:
                if (GameState.practiceMode && GameState.levelId < 42) {
                    result = true;
                } else {
                    result = false;
                }
                break;
            case 49:
                result = GameState.practiceMode;
                break;
            case 65546:
                // Condition 65546 stays true until updateMenuItems builds footer menu 65538 and
                // sets footerShown.
                if (GameState.footerShown) {
                    result = false;
                } else {
                    result = true;
                }
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Paints a menu over its backdrop, plus the popup if one is showing.
     */
    public final void paintMenu(int stateId, Graphics g, Menu menu) {
        // The backdrop style comes from the menu itself. The popup is drawn only over menu 0, the
        // state whose keys create it.
        SceneRenderer.paintBackdrop(g, stateId, menu.backgroundStyle);

        menu.paint(g);

        if (stateId == 0 && popup != null) {
            popup.paint(g);
        }
    }

    /**
     * Executes a menu command.
     */
    public final void runCommand(int cmd) {
        switch (cmd) {
            case -258:
                // Records the chosen save slot and returns without starting anything.
                // checkCondition(45) later keys its first-visit bit by this slot.
                GameState.selectedSlot = currentMenu.getSelectedIndex();
                break;
            case -256:
            case 5:
                game.start();
                return;
            case 1:
                // Command 1 returns to normal mode and prepares the end screen.
                GameState.postGameMode = false;
                GameState.practiceMode = false;
                GameState.initEnd();
                return;
            case 2:
                GameState.postGameMode = true;
                GameState.practiceMode = false;
                // Post-game starts at level 42, the level that checkCondition(46) and
                // updateMenuItems treat as the end of the main levels.
                GameState.levelId = 42;
                game.start();
                return;
            case 3:
                GameState.postGameMode = false;
                GameState.practiceMode = true;
                GameState.levelId = 1;
                game.start();
                return;
            case 4:
                AppMain.instance.exitRequested = true;
                return;
            case 14:
                GameState.resetProgress();
                return;
            case 15:
            case 23: // sound
            {
                // updateMenuItems places the sound toggle at index 0 in menu 4 and index 1 in menu
                // 10. Command 23 reads toggle 0 and command 15 reads toggle 1.
                int toggle = cmd == 23 ? 0 : 1;
                applySound(currentMenu.getToggleState(toggle) != 0);
                Device.playSound(131082, 1);
                return;
            }
            case 16:
            case 17:
            case 24:
            case 25: // vibration
            {
                // Vibration toggles sit at index 2 in menu 4 and index 3 in menu 10. Command 25
                // reads 2 and the others read 3. The short vibration gives immediate feedback of
                // the new setting.
                int toggle = cmd == 25 ? 2 : 3;
                Device.setVibrationEnabled(currentMenu.getToggleState(toggle) != 0);
                Device.vibrate(200);
                return;
            }
            case 19:
                GameState.newGame();
                game.reset();
                return;
            case 26:
                // Command 26 comes from menu 9, per setupMenu. The choice is applied and saved
                // only when it differs from the device default; otherwise only languageIndex
                // changes.
                languageIndex = currentMenu.getSelectedIndex();
                if (languageIndex != Device.getDefaultLanguage()) {
                    midlet.setLanguage(languageIndex);
                    SceneRenderer.reloadResources();
                    saveSettings();
                    return;
                }
                break;
            case 27:
                // Clearing and then saving writes the cleared progress to storage at once.
                GameState.clearSave();
                GameState.save();
                return;
            case 28:
                applySound(true);
                return;
            case 29:
                applySound(false);
                return;
            case 30:
                // Command 30 comes from the first-run menu 8 and always applies, reloads and saves
                // the choice. Once a language is saved, canOpen(8) keeps that menu closed.
                languageIndex = currentMenu.getSelectedIndex();
                midlet.setLanguage(languageIndex);
                SceneRenderer.reloadResources();
                saveSettings();
                return;
            default:
                break;
        }
    }

    /**
     * Returns a string label for a menu item.
     */
    public final String getLabel(int menuId, int stringId, int itemId) {
        if (menuId == 3) {
            if (itemId == 0) {
                // Item 0 of menu 3 swaps to string 24 when adFlag is set. Its other items and
                // menus keep the given string id.
                if (adFlag) {
                    stringId = 24;
                }
            }
        } else {
            if (menuId == 0) {
                if (itemId == 0) {
                    // Menu 0 item 0 takes its label from the trial controller. isItemShown hides
                    // it when that label is null.
                    return adManager.getLinkLabel();
                }
                if (itemId == 12) {
                    return null;
                }
                if (itemId == 6) {
                    return null;
                }
            }
        }

        return Device.getString(stringId);
    }

    /**
     * Updates a menu's items to match the game state.
     */
    public final void updateMenuItems(int menuId, Menu menu, int phase) {
        if (phase != 0) {
            if (phase == 1) {
                switch (menuId) {
                    case 7:
                        menu.setFonts(null, titleFont, titleFont);
                        break;
                    case 8:
                        menu.setFonts(null, titleFont, titleFont);
                        return;
                    default:
                        break;
                }
                return;
            }
            if (phase == 2) {
                int soundState;
                // Any sound mode other than 0 counts as on for the toggles.
                if (Device.getSoundMode() == 0) {
                    soundState = 0;
                } else {
                    soundState = 1;
                }
                switch (menuId) {
                    case 0:
                        // Menu 0 collapses unless everything is unlocked or level 42 has been
                        // reached.
                        if (!GameState.allUnlocked && GameState.highestLevel < 42) {
                            menu.collapse();
                            return;
                        }
                        break;
                    case 4:
                        menu.setToggle(0, soundState);
                        menu.setToggle(2, Device.isVibrationEnabled() ? 1 : 0);
                        return;
                    case 10:
                        menu.setToggle(1, soundState);
                        menu.setToggle(3, Device.isVibrationEnabled() ? 1 : 0);
                        return;
                    case 65536:
                        return;
                    case 65537:
                        return;
                    case 65538:
                    {
                        // Building the footer sets footerShown, which turns checkCondition(65546)
                        // false. The footer text comes from onEnterScreen.
                        GameState.footerShown = true;
                        menu.setup(1, 2, 3);
                        menu.setItem(0, 1, footerText, null, -1);
                        menu.setSelection(1, 0);
                        menu.setSize(Device.getScreenWidth(), Device.getScreenHeight());
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Checks if a menu may be opened.
     */
    public final boolean canOpen(int id) {
        // Language menus 8 and 9 are closed when only one language exists. Menu 8 is also closed
        // once a language is chosen.
        if (id == 8 || id == 9) {
            if (id == 8) {
                if (languageIndex != -1) {
                    return false;
                }
            }

            if (Device.getLanguages().length == 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only key code 1 of type 0 counts as confirm.
     */
    public static boolean isConfirmKey(int type, int keyCode) {
        switch (type) {
            case 0:
                if (keyCode == 1) return true;
                return false;
            default:
                return false;
        }
    }

    /**
     * Returns how many loading steps a resource group takes.
     */
    public final int getGroupSteps(int group) {
        switch (group) {
            case 7:
                return 100;
            case 0:
                // Group 0 needs one step until it has run once. releaseResources(0) makes it count
                // again.
                return helpShown ? 0 : 1;
            case 3:
                return 4;
            case 5:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Runs one loading step of a resource group.
     */
    public final void loadGroup(int group, int step) {
        switch (group) {
            case 0:
            {
                if (!helpShown) {
                    helpShown = true;
                }
            }
            break;
            case 3:
            {
                if (step == 0) {
                    // Step 0 records the trial query result. Step 1 builds the trial screens only
                    // when that result was true, and steps 2 and 3 do nothing.
                    optionFlag = adManager.handleKey(2);
                    return;
                }
                if (step == 1) {
                    if (optionFlag) {
                        adManager.buildScreens();
                        return;
                    }
                    break;
                }
                if (step != 2 && step == 3) {
                    return;
                }
            }
            break;
            case 5:
            {
                if (step == 0) {
                    if (backgroundImage == null) {
                        // Localized background
                        int bgNum = 0x10002;
                        String lang;
                        if ((lang = Device.getLanguageCode()).compareTo("it") == 0) {
                            bgNum = 0x10005;
                        } else if (lang.compareTo("fr") == 0) {
                            bgNum = 0x10004;
                        } else if (lang.compareTo("de") == 0) {
                            bgNum = 0x10003;
                        }

                        backgroundImage = Device.loadImage(bgNum);
                    }
                    return;
                }

                if (step == 1) {
                    splashImage = ImageLoader.loadImage(131095, 0, 65536);
                    return;
                }
            }
            break;
            case 7:
            {
                // Group 7 passes each of its 100 steps straight to the character-select setup.
                GameState.initCharacterSelect(step);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Releases a resource group.
     */
    public final void releaseResources(int group) {
        switch (group) {
            case 0:
                // Resetting helpShown makes group 0 count its one step again on the next load.
                helpShown = false;
                break;
            case 5: {
                // Dropping both images means states 18 and 19 need group 5 loaded again before
                // they are drawn.
                splashImage = null;
                backgroundImage = null;
                return;
            }
            default:
                break;
        }
    }

    /**
     * Number of entry steps for a screen id: 100 for each listed id and 0 for any other.
     */
    public static int getEnterSteps(int id) {
        switch (id) {
            case 20:
            case 21:
            case 22:
            case 25:
            case 32:
            case 35:
            case 65538:
                return 100;
            case 31:
            case 65536:
            case 65537:
                return 100;
            case 33:
                return 100;
            case 34:
                return 100;
            case 36:
                return 100;
            default:
                return 0;
        }
    }

    /**
     * Restarts the music when enabled, otherwise lets the application go on.
     */
    public final void onSoundPrompt(boolean enabled) {
        if (enabled) {
            // Sound is restarted from scratch. Clearing musicTrack makes the next switchMenu start
            // its track even if the id is unchanged.
            Device.stopMusic();
            Device.initSound();
            musicTrack = -1;
            return;
        }
        AppMain.instance.proceed();
    }

    /**
     * Called when a screen is entered.
     */
    public final void onEnterScreen(int caseIndex, int optIndex) {
        switch (caseIndex) {
            case 20:
            case 25:
                // On option 1 of screens 20 and 25, the trial controller is sent code 4 and its
                // screens are rebuilt.
                if (optIndex == 1) {
                    adManager.handleKey(4);
                    adManager.buildScreens();
                    return;
                }
                break;
            case 21:
            case 22:
                if (optIndex == 1) {
                    // Entering the links screen marks links as visited and saves at once. On menu
                    // 0 that swaps item 1 for item 8 and stops setupMenu hiding the option.
                    linksVisited = true;
                    saveSettings();
                    // Layout table: count byte, then four ints per entry
                    byte[] layoutBytes = Device.readResource(131089);
                    ByteArrayInputStream stream = new ByteArrayInputStream(layoutBytes);
                    DataInputStream data = new DataInputStream(stream);
                    try {
                        byte count = data.readByte();
                        // The table is stored transposed, four columns of count entries each, read
                        // as big-endian ints. A count of 3 needs 1 + 3 × 4 × 4 = 49 bytes. On
                        // IOException the partly filled table is kept.
                        MenuScreen.layoutTable = new int[4][count];
                        for (int entry = 0; entry < count; entry++) {
                            for (int column = 0; column < 4; column++) {
                                MenuScreen.layoutTable[column][entry] = data.readInt();
                            }
                        }
                        data.close();
                        stream.close();
                    } catch (IOException e) {
                    }
                    // Starts transition 34 at 255 before the links are parsed and the menu is
                    // built.
                    Device.startTransition(34, 255, null, 0);
                    // Links are separated by "!.!"
                    String linkProperty;
                    String[] links;
                    if ((linkProperty = Device.getAppProperty(5)) != null) {
                        int linkCount = 0;
                        int indexOf;
                        // Counts segments between "!.!" separators. "a!.!b" gives 2, a trailing
                        // separator adds none, and an empty property gives 0 segments.
                        for (int start = 0; start < linkProperty.length(); start = indexOf + "!.!".length()) {
                            linkCount++;
                            if ((indexOf = linkProperty.indexOf("!.!", start)) == -1) {
                                break;
                            }
                        }
                        String[] parsed = new String[linkCount];
                        int start = 0;
                        String languageString = Device.getString(256);
                        for (int n = 0; n < linkCount; n++) {
                            int end;
                            if ((end = linkProperty.indexOf("!.!", start)) == -1) {
                                end = linkProperty.length();
                            }
                            // An empty segment becomes "nolink" and "none" becomes null. Any other
                            // link gets aid, clk, car (from property 2) and lng (string 256)
                            // parameters appended where its text lacks them.
                            if (start < end) {
                                String link = linkProperty.substring(start, end);
                                parsed[n] = link;
                                if ("none".equals(link)) {
                                    parsed[n] = null;
                                } else if (!"nolink".equals(parsed[n])) {
                                    if (link.indexOf("aid=") == -1) {
                                        link = new StringBuffer().append(link).append("&aid=APP_ID").toString();
                                    }
                                    if (link.indexOf("clk=") == -1) {
                                        link = new StringBuffer().append(link).append("&clk=0").toString();
                                    }
                                    if (link.indexOf("car=") == -1) {
                                        link = new StringBuffer().append(link).append("&car=").append(Device.getAppProperty(2)).toString();
                                    }
                                    if (link.indexOf("lng") == -1) {
                                        link = new StringBuffer().append(link).append("&lng=").append(languageString).toString();
                                    }
                                    parsed[n] = link;
                                }
                            } else {
                                parsed[n] = "nolink";
                            }
                            start = end + "!.!".length();
                        }
                        links = parsed;
                    } else {
                        // Without property 5 the list holds the single entry "none".
                        links = new String[]{"none"};
                    }
                    // Table columns are passed in the order 1, 3, 0, 2, together with the links,
                    // 34 and 5.
                    MenuScreen.buildMenu(MenuScreen.layoutTable[1], MenuScreen.layoutTable[3], MenuScreen.layoutTable[0],
                            MenuScreen.layoutTable[2], links, 34, 5);
                    return;
                }
                break;
            case 31:
            case 65536:
            case 65537:
                GameState.enterEnd(optIndex);
                return;
            case 32:
                if (optIndex == 0) {
                    if (Stage.panelTimes == null) {
                        // Cumulative end times in ms for 14 panels, the last one ending at 63000.
                        // update and paintState search this array. It is created here once and set
                        // to null on leaving, so each entry builds it again.
                        Stage.panelTimes = new int[]{2000, 7500, 9000, 12000, 14000, 18000, 23000, 28000, 38000, 44000,
                                48000, 51000, 55000, 63000};
                    }
                    Stage.fadeTime = 0;
                    Stage.skipKeyShown = false;
                    Stage.skipRequested = false;
                    Stage.scroll = 0;
                    Stage.time = 0;
                    Stage.farTrees = SceneRenderer.loadSprite(262560);
                    Stage.nearTrees = SceneRenderer.loadSprite(262563);
                    Stage.skyLayer = SceneRenderer.loadSprite(262564);
                    Stage.groundLayer = SceneRenderer.loadSprite(262565);
                    Stage.grassLayer = SceneRenderer.loadSprite(262582);
                    Stage.hedgeLayer = SceneRenderer.loadSprite(262567);
                    Stage.sparkles = SceneRenderer.loadAnimation(new int[]{262586, 262583, 262585});
                    Stage.creatures = SceneRenderer.loadSprite(262443);
                    SceneRenderer.loadStageResources();
                    if (Stage.texts == null) {
                        Stage.texts = new String[4];
                    }
                    Stage.texts[0] = Device.getString(162);
                    Stage.texts[1] = Device.getString(163);
                    Stage.texts[2] = Device.getString(164);
                    Stage.texts[3] = Device.getString(165);
                    // The intro's scrolling text joins strings 163–165 with separators and wraps
                    // them to 80% of the screen width. String 162 stays in texts[0] for the
                    // typewriter line.
                    Stage.textLines = Menu.wrapText(new StringBuffer().append(Stage.texts[1]).append("\\n \\n")
                            .append(Stage.texts[2]).append("\\n \\n").append(Stage.texts[3]).toString(),
                            GameState.smallFont, SceneRenderer.screenWidth * 80 / 100);
                }
                return;
            case 33:
                GameState.enterHurdle(optIndex);
                return;
            case 34:
                GameState.enterContinue(optIndex);
                return;
            case 35:
                if (optIndex == 0) {
                    Stage.skipKeyShown = false;
                    Stage.skipRequested = false;
                    Stage.giftPhase = 0;
                    Stage.scroll = 0;
                    Stage.time = 0;
                    Stage.farTrees = SceneRenderer.loadSprite(262560);
                    Stage.nearTrees = SceneRenderer.loadSprite(262563);
                    Stage.skyLayer = SceneRenderer.loadSprite(262564);
                    Stage.groundLayer = SceneRenderer.loadSprite(262565);
                    Stage.grassLayer = SceneRenderer.loadSprite(262582);
                    Stage.hedgeLayer = SceneRenderer.loadSprite(262567);
                    SceneRenderer.loadStageResources();
                    Stage.texts = new String[4];
                    Stage.texts[0] = Device.getString(162);
                    Stage.texts[1] = Device.getString(166);
                    Stage.texts[2] = Device.getString(167);
                    Stage.texts[3] = Device.getString(169);
                    // The gift scene uses strings 166 and 167 for the scrolling text. It shows a
                    // message built from 168 and 169 on entry.
                    Stage.textLines = Menu.wrapText(new StringBuffer().append(Stage.texts[1]).append("\\n       \\n")
                            .append(Stage.texts[2]).toString(), GameState.smallFont, SceneRenderer.screenWidth * 80 / 100);
                    GameState.showMessage(Device.getString(168), Stage.texts[3], null, false, null);
                }
                return;
            case 36:
                GameState.enterBill(optIndex);
                break;
            case 65538:
                // The footer text is built only when absent. onLeaveScreen clears it so it is
                // rebuilt on the next entry.
                if (footerText == null) {
                    footerText = new StringBuffer().append(Device.getString(163)).append(" ")
                            .append(Device.getString(165)).toString();
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called when a screen is left; releases its resources.
     */
    public final void onLeaveScreen(int caseIndex) {
        switch (caseIndex) {
            case 31:
            case 65536:
            case 65537:
                return;
            case 32: {
                // Freeing panelTimes, sprites and texts means the intro must go through
                // onEnterScreen again before update or paintState run for state 32.
                Stage.panelTimes = null;

                Stage.fadeTime = 0;
                Stage.scroll = 0;
                Stage.time = 0;

                Stage.farTrees = SceneRenderer.release(Stage.farTrees);
                Stage.nearTrees = SceneRenderer.release(Stage.nearTrees);

                Stage.skyLayer = SceneRenderer.release(Stage.skyLayer);

                Stage.groundLayer = SceneRenderer.release(Stage.groundLayer);
                Stage.grassLayer = SceneRenderer.release(Stage.grassLayer);

                Stage.hedgeLayer = SceneRenderer.release(Stage.hedgeLayer);
                Stage.sparkles = SceneRenderer.release(Stage.sparkles);
                Stage.creatures = SceneRenderer.release(Stage.creatures);

                SceneRenderer.releaseStageResources();

                // Release text strings
                Stage.texts = null;
                Stage.textLines = null;
                return;
            }
            case 33: {
                SceneRenderer.releaseHurdleResources();
                break;
            }
            case 34:
                return;
            case 35: {

                // The gift scene releases only the six layers it loaded, not sparkles or
                // creatures.
                Stage.giftPhase = 0;
                Stage.scroll = 0;
                Stage.time = 0;
                Stage.farTrees = SceneRenderer.release(Stage.farTrees);
                Stage.nearTrees = SceneRenderer.release(Stage.nearTrees);
                Stage.skyLayer = SceneRenderer.release(Stage.skyLayer);
                Stage.groundLayer = SceneRenderer.release(Stage.groundLayer);
                Stage.grassLayer = SceneRenderer.release(Stage.grassLayer);
                Stage.hedgeLayer = SceneRenderer.release(Stage.hedgeLayer);

                SceneRenderer.releaseStageResources();

                // Release text strings
                Stage.texts = null;
                Stage.textLines = null;
            }
            return;

            case 65538: {
                footerText = null;
                return;
            }
            default:
                break;
        }
    }

    /**
     * Applies the sound setting to the device.
     */
    private static void applySound(boolean on) {
        // 0 | 2 | 1 is 3, applied to both sound and music. Off sets both to 0.
        Device.setSoundMode(on ? (0 | 2 | 1) : 0);
        Device.setMusicMode(on ? (0 | 2 | 1) : 0);
    }

    /**
     * Persists language index, vibration flag and links-visited flag to the "vinesettings" record.
     */
    private void saveSettings() {
        // Record layout: byte 0 language index (-1 when none is chosen), byte 2 vibration, byte 3
        // links visited; byte 1 is always written as 0. The constructor reads bytes 0, 2 and 3, so the
        // stored record must be at least 4 bytes.
        byte[] settings = new byte[4];

        settings[0] = (byte) languageIndex;

        settings[2] = Device.isVibrationEnabled() ? (byte) 1 : (byte) 0;

        settings[3] = linksVisited ? (byte) 1 : (byte) 0;

        // Passes the four settings bytes with argument 1 to the record store, replacing what the
        // constructor will read next.
        Device.saveRecord("vinesettings", settings, 1);
    }

    /**
     * Skips the next update.
     */
    public final void skipNextInput() {
        skipInput = true;
    }

    /**
     * Evaluates whether a menu entry is shown.
     */
    private boolean isItemShown(int menuId, int menuItem) {
        // Decides item visibility for menus 0, 2, 4 and 10. Any item or menu not named returns
        // true.
        switch (menuId) {
            case 0:
                if (menuItem == 9) return false;
                if (menuItem == 8) {
                    // Items 8 and 1 of menu 0 are alternatives: 8 shows when links exist and have
                    // been visited, 1 when they exist and have not.
                    if (hasLinks && linksVisited) return true;
                    return false;
                }
                if (menuItem == 1) {
                    if (hasLinks && !linksVisited) return true;
                    return false;
                }
                if (menuItem == 6) return false;
                if (menuItem == 0) {
                    if (adManager.getLinkLabel() != null) return true;
                    return false;
                }
                if (menuItem == 12) return false;
                if (menuItem == 5) return true;
                if (menuItem == 4) return true;
                if (menuItem == 3) return true;
                break;
            case 2:
                if (menuItem == 5) return true;
                if (menuItem == 2) return true;
                if (menuItem == 1) return true;
                break;
            case 4:
                if (menuItem == 0) {
                    return true;
                }
                if (menuItem == 1) {
                    return false;
                }
                if (menuItem == 2) {
                    return true;
                }
                if (menuItem == 3) {
                    // Item 3 of menu 4 is shown only when more than one language is available, the
                    // same rule canOpen applies to the language menus.
                    if (Device.getLanguages().length > 1) {
                        return true;
                    }
                    return false;
                }
                break;
            case 10:
                if (menuItem == 4) {
                    // Item 4 of menu 10 is hidden in practice mode.
                    if (!GameState.practiceMode) {
                        return true;
                    }
                    return false;
                }
                if (menuItem == 1) {
                    return true;
                }
                if (menuItem == 2) {
                    return false;
                }
                if (menuItem == 3) {
                    return true;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Sets up a menu; the language menus list every available language.
     */
    public final void setupMenu(int id, Menu menu, int kind, int count, int layout) {
        // Language menus are built from the device language list, one item per entry named by
        // column 0. Menu 8 items run command 30 and menu 9 items command 26.
        if (id == 8 || id == 9) {
            String[][] languages = Device.getLanguages();
            menu.setup(kind, languages.length, layout);

            int itemCommand = id == 8 ? 30 : 26;

            for (int i = 0; i < languages.length; ++i) {
                String name = languages[i][0];
                menu.setItem(i, 0, name, null, itemCommand);
            }

        } else {
            menu.setup(kind, count, layout);

            if (id == 0) {
                // Menu 0 hides its option until the links screen has been visited.
                if (!linksVisited) menu.hideOption();
            }
        }
    }

    /**
     * Sets a menu's title image; menu 0 uses the localized logo.
     */
    public final void setMenuTitleImage(int id, Menu menu, String name, Image image, int align) {
        if (id == 0) {
            // Menu 0 replaces any given image with a logo chosen by language code, in the same way
            // as the loading background.
            int backingImage = 65542;
            String code;
            if ((code = Device.getLanguageCode()).compareTo("it") == 0) {
                backingImage = 131073;
            } else if (code.compareTo("fr") == 0) {
                backingImage = 131072;
            } else if (code.compareTo("de") == 0) {
                backingImage = 65543;
            }
            image = Device.loadImage(backingImage);
        }
        // The text title is used only when there is no image.
        menu.setTitleImage(image == null ? name : null, image, align);
    }

    /**
     * Sets a menu's title, text only when there is no animation.
     */
    public static void setMenuTitle(Menu menu, String name, Animation animation, int align) {
        // As with images, the name is dropped when an animation is given.
        menu.setTitle((animation == null) ? name : null, animation, align);
    }

    public static void setMenuSoftKey(Menu menu, int command, int softKey) {
        menu.setSelection(command, softKey);
    }

    /**
     * Adds a text item when it is allowed.
     */
    public final void setMenuItem(int id, Menu menu, int index, int flags, String name, Animation animation, Image[] images, int command) {
        if (id == 17) {
            // Menu 17 gets string 61 as its item name in post-game mode.
            if (GameState.postGameMode) {
                name = Device.getString(61);
            }
        }
        // Items rejected by isItemShown are never added to the menu.
        if (!isItemShown(id, index)) {
            return;
        }
        if (animation != null) {
            menu.setAnimatedItem(index, flags, name, animation, command);
        } else {
            menu.setItem(index, flags, name, images, command);
        }
    }

    /**
     * Adds a toggle item when it is allowed.
     */
    public final void setMenuToggle(int id, Menu menu, int index, String name, Animation animation, Image[] images, String[] strings, Animation animation2, Image[] images2, int command) {
        if (!isItemShown(id, index)) {
            return;
        }
        // The animated variant is used when either animation exists. Otherwise both image sets go
        // to the image variant.
        if (animation != null || animation2 != null) {
            menu.setToggleItem(index, name, animation, strings, animation2, command);
        } else {
            menu.setImageToggleItem(index, name, images, strings, images2, command);
        }
    }

    public final void checkAction(int caseIndex, int optIndex) {
        isItemShown(caseIndex, optIndex);
    }

    public static void setMenuStyle(Menu menu, int style) {
        menu.setStyle(style);
    }

    /**
     * Lays out a menu: popups take 90% of the area above the soft keys, others the full screen.
     */
    public final void layoutMenu(int id, Menu menu) {
        int screenW = Device.getScreenWidth();
        int screenH = Device.getScreenHeight();
        int x = 0;
        int y = 0;

        if (SceneRenderer.isPopupState(id)) {
            menu.setStyle(2);
            // Example: a 240×320 screen with a 20 px soft-key bar gives a 216×270 popup at (12,
            // 25).
            x = Device.getScreenWidth() * 90 / 100;
            y = (Device.getScreenHeight() - Device.getSoftKeyHeight()) * 90 / 100;
            menu.setBounds(screenW - x >> 1, screenH - y >> 1, x, y);
            return;
        }
        menu.setBounds(0, 0, screenW, screenH);
    }

    /**
     * Screens 7, 8, 18, 19 and 36 are not recorded in the history; every other id is.
     */
    public static boolean entersHistory(int id) {
        switch (id) {
            case 7:
            case 8:
            case 18:
            case 19:
            case 36:
                return false;
            default:
                return true;
        }
    }

    /**
     * Paints the transition overlay and clears the resume flag.
     */
    public final void paintTransition(Graphics g, int percent) {
        // Clearing resumePending here means a resume requested before a transition is painted
        // never sends update back to state 9.
        resumePending = false;
        SceneRenderer.paintTransition(g, percent);
    }
}
