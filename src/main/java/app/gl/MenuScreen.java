/*
 * Builds, lays out, draws and handles touches for the text layer drawn over an OpenGL game view:
 * the main menu, settings, top-scores table, profile editor, HUD counters and popup lines.
 * buildHud creates the fixed MenuItems, then buildLayout and layoutItems give them sizes and edge
 * positions. Each frame drawFrame appends their quads to the renderer's shared vertex arrays, and
 * uploadQuads sends matching index data. Touch callbacks read renderer.state to choose the live
 * items, change GameState values and move the renderer between screens. releaseTouchState advances
 * item animations and retires finished popups.
 */
package app.gl;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;

import app.ui.ScreenInsets;
import app.grid.ResourceLoader;
import com.modulardreams.expanse.OrbWarsGLSurfaceViewStandardActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Items are public fields shared by drawFrame, layoutItems and the touch handlers; renderer must
 * be assigned before buildHud or any touch handler runs, since they all dereference it.
 */
public abstract class MenuScreen {

    /**
     * Half extents of the drawing area in layout units; edge-anchored items are placed at plus or
     * minus these values, and the positions computed from them are stored, so layoutItems has to
     * run again when they change.
     */
    public float halfWidth;
    public float halfHeight;
    public MenuItem menuButton;
    public MenuItem dot1;
    public MenuItem dot2;
    public MenuItem dot3;
    public MenuItem dot4;
    public MenuItem dot5;
    public MenuItem dot6;
    public MenuItem dot7;
    public MenuItem pendingOrbsLabel;
    public MenuItem pendingOrbsValue;
    public MenuItem levelLabel;
    public MenuItem levelValue;
    public MenuItem scoreLabel;
    public MenuItem scoreValue;
    public MenuItem highLevelLabel;
    public MenuItem highLevelValue;
    public MenuItem rankLabel;
    public MenuItem rankValue;
    public MenuItem topPlayerLabel;
    public MenuItem topPlayerValue;
    public MenuItem topLevelLabel;
    public MenuItem topLevelValue;
    public MenuItem progressLabel;
    public MenuItem intermissionLabel;
    /**
     * Popup lines made by setPopupText; releaseTouchState nulls each one once its update reports
     * it finished, and drawFrame draws all three while popupLine1 is non-null.
     */
    public MenuItem popupLine1;
    public MenuItem popupLine2;
    public MenuItem popupLine3;
    public MenuItem titleItem;
    public MenuItem titleHighlight;
    public MenuItem versionItem;
    public MenuItem castItem;
    public MenuItem playItem;
    public MenuItem topScoresItem;
    public MenuItem settingsItem;
    public MenuItem contactItem;

    public MenuItem settingsTitle;
    public MenuItem shooterLabel;
    public MenuItem shooterValue;
    public MenuItem rotationLabel;
    public MenuItem rotationValue;
    public MenuItem glitterLabel;
    public MenuItem glitterValue;
    public MenuItem soundLabel;
    public MenuItem soundValue;
    public MenuItem musicLabel;
    public MenuItem musicValue;
    public MenuItem backgroundLabel;
    public MenuItem backgroundValue;
    public MenuItem enterCodeItem;
    public MenuItem pauseAdsItem;
    public MenuItem resetConsentItem;
    public MenuItem saveItem;
    public MenuItem cancelItem;
    public MenuItem supportIdItem;
    public MenuItem profileNameItem;
    /**
     * scrollPos eases toward scrollTarget in drawFrame and cross-fades the left HUD column (0)
     * with the right one (1); values between 0.01 and 0.99 draw both columns.
     */
    public float scrollPos = 0.0f;
    public float scrollTarget = 0.0f;
    public float dragFriction = 0.30f;
    public float dragStep = 0.05f;
    public GameRenderer renderer;
    /**
     * Mode 0 turns on the banner inset in layoutItems and the menu button in drawFrame; any other
     * value drops both.
     */
    public int mode = 0;

    /**
     * Chooses which slot of GameRenderer.indexBuffers uploadQuads fills and may reallocate.
     */
    public int bufferIndex = 0;
    /**
     * drawFrame compares each item with this reference to pass its highlight flag, so null
     * highlights nothing.
     */
    public MenuItem selected = null;
    /**
     * Top-scores table as a flat list of four-slot lines (name, country, rank, count); nulls are
     * empty slots, and each builder adds exactly four entries so the layout loop can step by four.
     */
    public List rows = new ArrayList();
    /**
     * Two editable country letters; joined, their labels become profileCountry on OK and choose
     * the flag in drawFrame.
     */
    public MenuItem[] initialsCountry = new MenuItem[2];
    /**
     * Ten editable name slots; a "-" label marks a blank that is dropped when the name is saved.
     */
    public MenuItem[] nameChars = new MenuItem[10];
    /**
     * Letter palette for the editor; dragging from it copies a letter and leaves the source
     * unchanged.
     */
    public MenuItem[] alphabetChars = new MenuItem[26];
    public char[] alphabet = new char[]{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};
    public MenuItem okItem;

    /**
     * The consent check runs once, on the first frame that draws settings, and its answer is
     * cached in privacyOptionsRequired.
     */
    public boolean hasCheckedPrivacy = false;
    public boolean privacyOptionsRequired = false;
    /**
     * Floating copy of the letter picked up in the profile editor; it follows the finger in
     * onTouchDrag and is placed or discarded on release.
     */
    public MenuItem draggedItem = null;
    /**
     * Set by Viewport for a tap on the pause corner; the renderer's next frame returns to the
     * main menu.
     */
    public boolean isPaused = false;
    /**
     * Set by Viewport for a tap right of the menu button in state 6.
     */
    public boolean wasPressed = false;
    public float spareScale = 1.0f;
    public boolean spareFlag1 = false;
    public boolean spareFlag2 = false;
    public boolean spareFlag3 = false;
    public boolean spareFlag4 = false;
    public boolean spareFlag5 = false;
    public boolean spareFlag6 = false;

    /**
     * Appends one blank line of four null slots; the layout loop skips them but still counts the
     * line, so the next line sits 0.05 lower.
     */
    public void addSpacer(List rows)
    {
        rows.add(null);
        rows.add(null);
        rows.add(null);
        rows.add(null);
    }

    /**
     * Appends a centred line whose text sits in the third slot, one of the three the layout loop
     * positions. Its size is scale times 0.02175, so 1.4 gives 0.03045 and 3.2 gives 0.0696.
     */
    public void addHeading(List rows, String label, float scale)
    {
        MenuItem mi = new MenuItem();
        mi.label = label.toUpperCase();
        mi.level = 0;
        mi.centerX = 0;
        mi.halfWidth = scale * 0.02175f;
        rows.add(null);
        rows.add(null);
        rows.add(mi);
        rows.add(null);
    }

    /**
     * Fills one line with the display name, the country, the rank text and the level or count, or
     * with column headers for the header line. A null argument leaves that slot empty. Only the
     * third and fourth slots take the selected flag. The second slot gets no level, x or size here.
     */
    public void addRow(List rows, String name, String country, String rank, String count, boolean selected)
    {
        MenuItem mi1 = null;
        if (name != null)
        {
            mi1 = new MenuItem();
            mi1.label = name.toUpperCase();
            mi1.level = 1;
            mi1.centerX = 0.19125f;
            mi1.halfWidth = 0.02175f;
        }
        MenuItem mi2 = null;
        if (country != null)
        {
            mi2 = new MenuItem();
            mi2.label = country.toUpperCase();
        }
        MenuItem mi3 = null;
        if (rank != null)
        {
            mi3 = new MenuItem();
            mi3.label = rank.toUpperCase();
            mi3.level = 0;
            mi3.centerX = -0.0225f;
            mi3.halfWidth = 0.02175f;
            mi3.selected = selected;
        }
        MenuItem mi4 = null;
        if (count != null)
        {
            mi4 = new MenuItem();
            mi4.label = count.toUpperCase();
            mi4.level = 0;
            mi4.centerX = -0.3675f;
            mi4.halfWidth = 0.02175f;
            mi4.selected = selected;
        }
        rows.add(mi1);
        rows.add(mi2);
        rows.add(mi3);
        rows.add(mi4);
    }

    /**
     * Tints the most recently added line, so call it only right after addRow or addHeading, when
     * at least four entries exist. The arguments are added to the colour and glow channels. The
     * second slot (size - 3) is skipped, which matches the layout loop.
     */
    public void shiftLastRow(List rows, float dRed, float dGreen, float dBlue, float dGlowRed, float dGlowGreen, float dGlowBlue)
    {
        if (rows.get(rows.size() - 4) != null)
        {
            ((MenuItem)rows.get(rows.size() - 4)).red += dRed;
            ((MenuItem)rows.get(rows.size() - 4)).glowRed += dGlowRed;
            ((MenuItem)rows.get(rows.size() - 4)).green += dGreen;
            ((MenuItem)rows.get(rows.size() - 4)).glowGreen += dGlowGreen;
            ((MenuItem)rows.get(rows.size() - 4)).blue += dBlue;
            ((MenuItem)rows.get(rows.size() - 4)).glowBlue += dGlowBlue;
        }
        if (rows.get(rows.size() - 2) != null)
        {
            ((MenuItem)rows.get(rows.size() - 2)).red += dRed;
            ((MenuItem)rows.get(rows.size() - 2)).glowRed += dGlowRed;
            ((MenuItem)rows.get(rows.size() - 2)).green += dGreen;
            ((MenuItem)rows.get(rows.size() - 2)).glowGreen += dGlowGreen;
            ((MenuItem)rows.get(rows.size() - 2)).blue += dBlue;
            ((MenuItem)rows.get(rows.size() - 2)).glowBlue += dGlowBlue;
        }
        if (rows.get(rows.size() - 1) != null)
        {
            ((MenuItem)rows.get(rows.size() - 1)).red += dRed;
            ((MenuItem)rows.get(rows.size() - 1)).glowRed += dGlowRed;
            ((MenuItem)rows.get(rows.size() - 1)).green += dGreen;
            ((MenuItem)rows.get(rows.size() - 1)).glowGreen += dGlowGreen;
            ((MenuItem)rows.get(rows.size() - 1)).blue += dBlue;
            ((MenuItem)rows.get(rows.size() - 1)).glowBlue += dGlowBlue;
        }
    }

    /**
     * Multiplies the half widths of the last line's first, third and fourth slots, with the same
     * four-entry precondition as shiftLastRow; the header line in refreshTopScores uses 1.3,
     * turning 0.02175 into 0.028275.
     */
    public void scaleLastRow(List rows, float dscale)
    {
        if (rows.get(rows.size() - 4) != null)
        {
            ((MenuItem)rows.get(rows.size() - 4)).halfWidth *= dscale;
        }
        if (rows.get(rows.size() - 2) != null)
        {
            ((MenuItem)rows.get(rows.size() - 2)).halfWidth *= dscale;
        }
        if (rows.get(rows.size() - 1) != null)
        {
            ((MenuItem)rows.get(rows.size() - 1)).halfWidth *= dscale;
        }
    }

    /**
     * Runs per-frame item animation: popup lines are polled through update and dropped once it
     * returns false, while the title group and menu entries are updated without checking the
     * result. The end of the first popup line releases two deferred renderer actions, so a pending
     * reload or review prompt waits until that line has finished.
     */
    public void releaseTouchState() {

        if (popupLine1 != null && popupLine1.update() == false) {
            popupLine1 = null;

            // A reload requested while the popup showed runs here: the loader is attached to the
            // renderer before load, and reloadDone records that it happened.
            if (renderer.pendingReload == true) {
                ResourceLoader.instance.attach(renderer);
                ResourceLoader.instance.load();
                renderer.pendingReload = false;
                renderer.reloadDone = true;
            }

            // State 10 is set on the calling thread before the prompt is posted, and the prompt
            // itself is shown from the activity's UI thread, because Android views may only be
            // touched there.
            if (renderer.pendingReviewPrompt == true) {
                renderer.pendingReviewPrompt = false;
                renderer.state = 10;
                OrbWarsGLSurfaceViewStandardActivity.instance.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        OrbWarsGLSurfaceViewStandardActivity.instance.showReviewPrompt();
                    }

                });
            }
        }

        if (popupLine2 != null && popupLine2.update() == false) {
            popupLine2 = null;
        }

        if (popupLine3 != null && popupLine3.update() == false) {
            popupLine3 = null;
        }

        // The title, highlight and version are created together in buildLayout, so checking
        // titleItem alone covers all three.
        if (titleItem != null) {
            titleItem.update();
            titleHighlight.update();
            versionItem.update();
        }

        if (playItem != null) {
            playItem.update();
        }
        if (topScoresItem != null) {
            topScoresItem.update();
        }
        if (settingsItem != null) {
            settingsItem.update();
        }
        if (contactItem != null) {
            contactItem.update();
        }
        if (progressLabel != null) {
            progressLabel.update();
        }
        if (intermissionLabel != null) {
            intermissionLabel.update();
        }
    }

    /**
     * glGetError returns one recorded error per call, so the loop keeps reading until GL_NO_ERROR
     * to clear them all, logging each with the caller's tag.
     */
    public void checkGlError(GL10 gl, String op)
    {
        int error;
        while ( (error = gl.glGetError()) != GL10.GL_NO_ERROR) {
            Log.e("GLE", op + ": glError " + error);
        }
    }

    /**
     * Shows an explanation dialog and, on Continue, hands a prefilled mail to whichever app
     * handles a mailto view intent. All the work runs in a Runnable on the activity's UI thread
     * because Android dialogs must be built and shown there; the method itself returns at once.
     */
    public void showContactDialog() {
        OrbWarsGLSurfaceViewStandardActivity.instance.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                String device = Build.VERSION.SDK + "";
                String version = "Bubble Wars 2";
                // If the package lookup fails, version keeps its default text without a version
                // name, and the dialog still opens.
                try {
                    PackageInfo pInfo = OrbWarsGLSurfaceViewStandardActivity.instance.getPackageManager().getPackageInfo(OrbWarsGLSurfaceViewStandardActivity.instance.getPackageName(),0);
                    version = "Bubble Wars 2 " + pInfo.versionName;
                }
                catch (PackageManager.NameNotFoundException e) {
                }
                String hardware = Build.MANUFACTURER + " " + Build.MODEL + " " + Build.BRAND + " " + "(" + Build.DEVICE + ")";
                // The support ID comes from the stored "dispC" string, with an empty string when
                // none is stored.
                String supportId = GameState.getInstance().getStringDefault("dispC", "");

                String body = "App: " + version + "\n";
                body += "Android: " + device + "\n";
                body += "Device: " + hardware + "\n";
                body += "Support ID: " + supportId + "\n";
                body += "\n";
                body += "Please enter your text here:\n";

                AlertDialog.Builder alert = new AlertDialog.Builder(OrbWarsGLSurfaceViewStandardActivity.instance);
                alert.setMessage("Thank you for playing Bubble Wars 2.\n\n" +
                        "Please enter any issues or comments about this new version of the game in the following email.\n\n" +
                        "Device information is useful but none is required so please feel free to remove them if you want."
                        );
                // The body is copied into a final local so the anonymous click listener can
                // capture it.
                final String mailBody = body;
                alert.setPositiveButton("Continue",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent email = new Intent(Intent.ACTION_VIEW);
                        email.setData(Uri.parse("mailto:support@mail.example?subject=Bubble Wars 2 (Android)&body=" + mailBody + "\n"));
                        // startActivity throws ActivityNotFoundException when no installed app
                        // handles the intent; that case is only logged, so the dialog simply
                        // closes.
                        try {
                            OrbWarsGLSurfaceViewStandardActivity.instance.startActivity(email);
                        } catch(ActivityNotFoundException ex) {
                            GameRenderer.log("mail activity not found");
                        }
                    }
                });
                // Cancel needs no code; an AlertDialog button dismisses the dialog after its
                // listener returns.
                alert.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

                Dialog dialog = alert.create();
                // Any exception from show is printed and swallowed, so a failed dialog does not
                // crash the UI thread.
                try {
                    dialog.show();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Starts a game for the first active mode flag, tested in the order attack, expanse, defend,
     * advance, with cast as the fallback. Attack, defend and advance start a level game and return
     * early, so showCast and the switch to state 4 apply only to expanse and cast.
     */
    public void startGame(boolean showCast) {
        GameState state = GameState.instance;
        // For the three level modes the key comes from two values: game mode 1 gives the classic
        // prefix and any other value infinity, while orb mode 1 gives the plain name and any other
        // value the super variant. For example attackGameMode 2 with attackOrbMode 1 yields
        // "x_infinity_attack".
        if (state.attackMode) {
            String attackLookupKey = "";
            if (state.attackGameMode == 1) {
                if (state.attackOrbMode == 1) {
                    attackLookupKey = "x_classic_attack";
                }
                else {
                    attackLookupKey = "x_classic_super_attack";
                }
            }
            else {
                if (state.attackOrbMode == 1) {
                    attackLookupKey = "x_infinity_attack";
                }
                else {
                    attackLookupKey = "x_infinity_super_attack";
                }
            }
            // selectLevel runs before startLevelGame and the lookup, so findLevel searches
            // whatever book SpellBook.currentMode holds after selection.
            SpellBook.selectLevel(attackLookupKey);
            ServerClient.instance.sendIncrement("mmAttack", "", 0, 10);
            renderer.startLevelGame();
            Spell spell = SpellBook.currentMode.findLevel(attackLookupKey);
            // The level is loaded only when it exists and either the current book is not the
            // expanse book or the spell's dragY is 0.
            if (spell != null && (SpellBook.currentMode != SpellBook.expanseMode || spell.dragY == 0f) ) {
                renderer.loadLevel(spell);
            }
            // Returning here skips the colour copy and the state 4 switch at the end of the
            // method.
            return;
        }
        else if (state.expanseMode) {
            // Expanse sets the book directly and, unlike the level modes, falls through to the
            // shared tail below.
            SpellBook.currentMode = SpellBook.expanseMode;
            ServerClient.instance.sendIncrement("mmChallenge", "", 0, 10);
            renderer.startExpanseGame();
        }
        else if (state.defendMode) {
            String defendLookupKey = "";
            if (state.defendGameMode == 1) {
                if (state.defendOrbMode == 1) {
                    defendLookupKey = "x_classic_defend";
                }
                else {
                    defendLookupKey = "x_classic_super_defend";
                }
            }
            else {
                if (state.defendOrbMode == 1) {
                    defendLookupKey = "x_infinity_defend";
                }
                else {
                    defendLookupKey = "x_infinity_super_defend";
                }
            }
            SpellBook.selectLevel(defendLookupKey);
            ServerClient.instance.sendIncrement("mmDefend", "", 0, 10);
            renderer.startLevelGame();
            Spell spell = SpellBook.currentMode.findLevel(defendLookupKey);
            // Same load rule as in the attack branch.
            if (spell != null && (SpellBook.currentMode != SpellBook.expanseMode || spell.dragY == 0f) ) {
                renderer.loadLevel(spell);
            }
            return;
        }
        else if (state.advanceMode) {
            String advanceLookupKey = "";
            if (state.advanceGameMode == 1) {
                if (state.advanceOrbMode == 1) {
                    advanceLookupKey = "x_classic_advance";
                }
                else {
                    advanceLookupKey = "x_classic_super_advance";
                }
            }
            else {
                if (state.advanceOrbMode == 1) {
                    advanceLookupKey = "x_infinity_advance";
                }
                else {
                    advanceLookupKey = "x_infinity_super_advance";
                }
            }
            SpellBook.selectLevel(advanceLookupKey);
            ServerClient.instance.sendIncrement("mmAdvance", "", 0, 10);
            renderer.startLevelGame();
            Spell spell = SpellBook.currentMode.findLevel(advanceLookupKey);
            if (spell != null && (SpellBook.currentMode != SpellBook.expanseMode || spell.dragY == 0f) ) {
                renderer.loadLevel(spell);
            }
            return;
        }
        else {
            // Cast is reached when none of the four mode flags is set.
            SpellBook.currentMode = SpellBook.castMode;
            ServerClient.instance.sendIncrement("mmCast", "", 0, 10);
        }

        // With showCast true the first two entries of the book's colour list become the renderer's
        // cast colours, so the list must hold at least two values; a null list leaves the previous
        // colours in place.
        if (showCast) {
            int[] highlight = SpellBook.currentMode.getColors();
            if (highlight != null) {
                renderer.castColor1 = highlight[0];
                renderer.castColor2 = highlight[1];
            }
        }
        // The state is set before onStateChanged so the renderer sees state 4 when it reacts.
        renderer.state = 4;
        renderer.onStateChanged();
    }

    /**
     * Clearing the cached records makes refreshTopScores fetch a new table through the server
     * before building rows; until the callback runs, the previous rows stay in the list while
     * state 7 shows.
     */
    public void showTopScores() {
        renderer.state = 7;
        ProgressStore.instance.records = null;
        refreshTopScores();
    }

    /**
     * Rebuilds the top-scores rows from ProgressStore records, or starts a server fetch when none
     * are cached and rebuilds from its callback. The score key lets later modes override earlier
     * ones: advance wins over defend, defend over attack, and "expanse" is the default, the
     * reverse of the order in startGame. It ends by giving each line a y position and setting
     * state 7.
     */
    public void refreshTopScores() {
        Log.w("BW", "onTopScoresSummary" + Thread.currentThread());
        GameState state = GameState.instance;
        String attackScoreType = "";
        if (state.attackMode) {
            if (state.attackGameMode == 1) {
                if (state.attackOrbMode == 1) {
                    attackScoreType = "x_classic_attack";
                }
                else {
                    attackScoreType = "x_classic_super_attack";
                }
            }
            else {
                if (state.attackOrbMode == 1) {
                    attackScoreType = "x_infinity_attack";
                }
                else {
                    attackScoreType = "x_infinity_super_attack";
                }
            }
        }
        else {
            attackScoreType = "expanse";
        }

        // With both attackMode and defendMode set, the defend key replaces the attack key here, so
        // the fetched table is the defend one.
        String defendScoreType = attackScoreType;
        if (state.defendMode) {
            if (state.defendGameMode == 1) {
                if (state.defendOrbMode == 1) {
                    defendScoreType = "x_classic_defend";
                }
                else {
                    defendScoreType = "x_classic_super_defend";
                }
            }
            else {
                if (state.defendOrbMode == 1) {
                    defendScoreType = "x_infinity_defend";
                }
                else {
                    defendScoreType = "x_infinity_super_defend";
                }
            }
        }

        String modeForTopScores = defendScoreType;
        if (state.advanceMode) {
            if (state.advanceGameMode == 1) {
                if (state.advanceOrbMode == 1) {
                    modeForTopScores = "x_classic_advance";
                }
                else {
                    modeForTopScores = "x_classic_super_advance";
                }
            }
            else {
                if (state.advanceOrbMode == 1) {
                    modeForTopScores = "x_infinity_advance";
                }
                else {
                    modeForTopScores = "x_infinity_super_advance";
                }
            }
        }

        ProgressStore.RecordArrays scores = ProgressStore.instance.records;
        // With no cached records the method logs in with the chosen key and returns without
        // touching rows. The callback re-enters only when records arrived, so a fetch that brings
        // none leaves the old table and does not retry.
        if (scores == null) {
            ServerClient.instance.login(modeForTopScores, new Runnable() {
                public void run() {
                    if (ProgressStore.instance.records != null) {
                        refreshTopScores();
                    }
                }
            });
            return;
        }

        // Show the local profile's current name and country for its own entries
        for (int i = 0; i < scores.playerIds.length; i++) {
            // Applies only when a local name is set. With an empty name, the server's name and
            // country stay.
            if (scores.playerIds[i] == GameState.instance.pubId && GameState.instance.profileName.isEmpty() == false) {
                // The records arrays are changed in place, so the local name and country also
                // replace the server copies for every later rebuild from the same records.
                scores.countries[i] = GameState.instance.profileCountry;
                scores.names[i] = GameState.instance.profileName;
            }
        }
        // The extra arrays feed the local player's own line and the level summary below, and get
        // the same substitution.
        for (int i = 0; i < scores.extraPlayerIds.length; i++) {
            if (scores.extraPlayerIds[i] == GameState.instance.pubId && GameState.instance.profileName.isEmpty() == false) {
                scores.extraCountries[i] = GameState.instance.profileCountry;
                scores.extraNames[i] = GameState.instance.profileName;
            }
        }

        // Each call rebuilds the list from scratch, so repeated refreshes do not stack lines.
        rows.clear();
        addHeading(rows, "GLOBAL RANKING", 1.4f);
        addSpacer(rows);
        addSpacer(rows);

        // TAB: attack
        String rankTitle = "MAPS";
        // Only the last-column title changes with the mode: "MAPS" stays for expanse, and "LEVEL"
        // is used when any of the three level modes is on.
        if (GameState.instance.attackMode) {
            // Orb mode 2 adds a SUPER line above the tab heading; other values add none.
            if (GameState.instance.attackOrbMode == 2) {
                addHeading(rows, "SUPER", 1.0f);
                addSpacer(rows);
            }
            addHeading(rows, "ATTACK", 3.2f);

            addSpacer(rows);
            // Game mode 1 adds a CLASSIC MODE heading and the 2,001-level wording; any other value
            // uses only spacers before the 20,000-level wording, one line fewer in all.
            if (GameState.instance.attackGameMode == 1) {
                addHeading(rows, "CLASSIC MODE", 1.0f);
                addSpacer(rows);
                addSpacer(rows);
                // Reads index 0 of extraLevels, levels and names, so the score lists must hold at
                // least one entry.
                addHeading(rows, "YOU ARE AT LEVEL " + scores.extraLevels[0] + " OUT OF 2,001 LEVELS", 1.0f);
                addHeading(rows, "HIGHEST LEVEL REACHED IS " + scores.levels[0] + " BY " + scores.names[0], 1.0f);
                addSpacer(rows);
            } else {
                addSpacer(rows);
                addSpacer(rows);
                addHeading(rows, "YOU ARE AT LEVEL " + scores.extraLevels[0] + " OUT OF 20,000 LEVELS", 1.0f);
                addHeading(rows, "HIGHEST LEVEL REACHED IS " + scores.levels[0] + " BY " + scores.names[0], 1.0f);
                addSpacer(rows);
            }
            addSpacer(rows);
            rankTitle = "LEVEL";
        }

        // TAB: defend
        if (GameState.instance.defendMode) {
            if (GameState.instance.defendOrbMode == 2) {
                addHeading(rows, "SUPER", 1.0f);
                addSpacer(rows);
            }
            addHeading(rows, "DEFEND", 3.2f);

            addSpacer(rows);
            if (GameState.instance.defendGameMode == 1) {
                addHeading(rows, "CLASSIC MODE", 1.0f);
                addSpacer(rows);
                addSpacer(rows);
                addHeading(rows, "YOU ARE AT LEVEL " + scores.extraLevels[0] + " OUT OF 2,001 LEVELS", 1.0f);
                // Unlike the attack tab, defend leaves the record line out when the local player
                // holds first place; advance and expanse do the same.
                if (scores.playerIds[0] != GameState.instance.pubId) {
                    addHeading(rows, "HIGHEST LEVEL REACHED IS " + scores.levels[0] + " BY " + scores.names[0], 1.0f);
                }
                addSpacer(rows);
            } else {
                addSpacer(rows);
                addSpacer(rows);
                addHeading(rows, "YOU ARE AT LEVEL " + scores.extraLevels[0] + " OUT OF 20,000 LEVELS", 1.0f);
                if (scores.playerIds[0] != GameState.instance.pubId) {
                    addHeading(rows, "HIGHEST LEVEL REACHED IS " + scores.levels[0] + " BY " + scores.names[0], 1.0f);
                }
                addSpacer(rows);
            }
            addSpacer(rows);
            rankTitle = "LEVEL";
        }

        // TAB: advance
        if (GameState.instance.advanceMode) {
            if (GameState.instance.advanceOrbMode == 2) {
                addHeading(rows, "SUPER", 1.0f);
                addSpacer(rows);
            }
            addHeading(rows, "ADVANCE", 3.2f);

            addSpacer(rows);
            if (GameState.instance.advanceGameMode == 1) {
                addHeading(rows, "CLASSIC MODE", 1.0f);
                addSpacer(rows);
                addSpacer(rows);
                addHeading(rows, "YOU ARE AT LEVEL " + scores.extraLevels[0] + " OUT OF 2,001 LEVELS", 1.0f);
                if (scores.playerIds[0] != GameState.instance.pubId) {
                    addHeading(rows, "HIGHEST LEVEL REACHED IS " + scores.levels[0] + " BY " + scores.names[0], 1.0f);
                }
                addSpacer(rows);
            } else {
                addSpacer(rows);
                addSpacer(rows);
                addHeading(rows, "YOU ARE AT LEVEL " + scores.extraLevels[0] + " OUT OF 20,000 LEVELS", 1.0f);
                if (scores.playerIds[0] != GameState.instance.pubId) {
                    addHeading(rows, "HIGHEST LEVEL REACHED IS " + scores.levels[0] + " BY " + scores.names[0], 1.0f);
                }
                addSpacer(rows);
            }
            addSpacer(rows);
            rankTitle = "LEVEL";
        }

        // TAB: expanse
        if (GameState.instance.expanseMode) {
            addHeading(rows, "EXPANSE", 3.2f);
            addSpacer(rows);
            addSpacer(rows);
            // The singular MAP appears only for exactly 1; a count of 0 prints MAPS.
            addHeading(rows, "YOU HAVE BEAT " + scores.extraLevels[0] + (scores.extraLevels[0] == 1 ? " MAP" : " MAPS"), 1.0f);

            if (scores.playerIds[0] != GameState.instance.pubId) {
                addHeading(rows, "TOP PLAYER IS " + scores.names[0] + " AT " + scores.levels[0] + " MAPS", 1.0f);
            }
            addSpacer(rows);
        }
        // Header line with no country slot; rankTitle fills the count column, and selected is
        // false so the header takes no highlight.
        addRow(rows, "PLAYER", null, "RANK", rankTitle, false);
        scaleLastRow(rows, 1.3f);
        addSpacer(rows);

        // playerFoundIndex starts as the server rank from extraRanks[0] and is replaced by the
        // 1-based list position when the local id appears among the first count entries, a later
        // match overwriting an earlier one. For example, the local id at index 2 gives 3, which
        // tints the #3 line.
        int playerFoundIndex = scores.extraRanks[0];
        for (int i = 0; i < scores.count; i++) {
            if (scores.playerIds[i] == GameState.instance.pubId) {
                playerFoundIndex = i + 1;
            }
        }

        // Lines #1 to #5 are always added, so the names, countries and levels arrays must hold at
        // least five entries whatever count is. shiftLastRow adds the tint to one line at most,
        // the one matching playerFoundIndex.
        addRow(rows, scores.names[0], scores.countries[0], "#1", scores.levels[0] + "", true);
        if (playerFoundIndex == 1) {
            shiftLastRow(rows, 0.7f, -0.1f, -0.3f, 0.6f, 0.0f, -0.0f);
        }
        addRow(rows, scores.names[1], scores.countries[1], "#2", scores.levels[1] + "", true);
        if (playerFoundIndex == 2) {
            shiftLastRow(rows, 0.7f, -0.1f, -0.3f, 0.6f, 0.0f, -0.0f);
        }
        addRow(rows, scores.names[2], scores.countries[2], "#3", scores.levels[2] + "", true);
        if (playerFoundIndex == 3) {
            shiftLastRow(rows, 0.7f, -0.1f, -0.3f, 0.6f, 0.0f, -0.0f);
        }
        addRow(rows, scores.names[3], scores.countries[3], "#4", scores.levels[3] + "", true);
        if (playerFoundIndex == 4) {
            shiftLastRow(rows, 0.7f, -0.1f, -0.3f, 0.6f, 0.0f, -0.0f);
        }
        addRow(rows, scores.names[4], scores.countries[4], "#5", scores.levels[4] + "", true);
        if (playerFoundIndex == 5) {
            shiftLastRow(rows, 0.7f, -0.1f, -0.3f, 0.6f, 0.0f, -0.0f);
        }

        // A sixth line appears only when the local player is sixth, and it reads index 5.
        if (playerFoundIndex == 6) {
            addRow(rows, scores.names[5], scores.countries[5], "#6", scores.levels[5] + "", true);
            shiftLastRow(rows, 0.7f, -0.1f, -0.3f, 0.6f, 0.0f, -0.0f);
        }
        // A nonzero extraLevels[0] adds three dotted lines, then either the local entry with its
        // server rank when it lies below sixth, or an EVERYONE ELSE line when it was already
        // listed above.
        if (scores.extraLevels[0] != 0) {
            addRow(rows, ".  ", null, "", "", false);
            addRow(rows, ".  ", null, "", "", false);
            addRow(rows, ".  ", null, "", "", false);
            if (playerFoundIndex > 6) {
                addRow(rows, scores.extraNames[0], scores.extraCountries[0], "#" + scores.extraRanks[0], scores.extraLevels[0] + "", true);
                shiftLastRow(rows, 0.7f, -0.1f, -0.3f, 0.6f, 0.0f, -0.0f);
            } else {
                addRow(rows, "EVERYONE ELSE", null, "", "", false);
            }
        }
        addSpacer(rows);

        // The footer uses scale 0.75, the smallest of the headings in the table.
        addHeading(rows, "POINT SYSTEM is AUTO-ADJUSTED PERIODICALLY.", 0.75f);

        // Lay the rows out top-down, centred on the list height
        float offset = (rows.size() / 3) * 0.025f;
        // offset divides the entry count by 3 in integer arithmetic, then takes 0.025 per step: 30
        // lines are 120 entries, so offset is 40 × 0.025 = 1.0, and the lines run from y 1.0 down
        // to -0.45 in steps of 0.05.
        float i = offset + 0.0f;
        // Stepping by four relies on every builder adding whole lines; the second slot of each
        // line gets no y here.
        for (int k = 0; k < rows.size(); k += 4) {
            MenuItem mi1 = (MenuItem)rows.get(k);
            MenuItem mi3 = (MenuItem)rows.get(k + 2);
            MenuItem mi4 = (MenuItem)rows.get(k + 3);

            if (mi1 != null) { mi1.centerY = i; }
            if (mi3 != null) { mi3.centerY = i; }
            if (mi4 != null) { mi4.centerY = i; }
            i -= 0.05f;
        }

        // State 7 is set here as well, so calls from the fetch callback or from the profile editor
        // end on the table screen.
        renderer.state = 7;
    }

    /**
     * Creates the fixed main-menu, settings and profile-editor items from current GameState values
     * and the half extents, so halfWidth, halfHeight and renderer must be set first. Menu entry
     * sizes derive from the title's size, which is fitted to its text; positions that depend on
     * screen insets are filled in by layoutItems.
     */
    public void buildLayout()
    {
        // Title: "Bubble Wars 2"
        titleItem = new MenuItem();
        titleItem.label = "BUBBLE WARS 2";
        titleItem.level = 0;
        titleItem.centerX = 0;
        titleItem.halfWidth = 0.25f;
        // Each pass shrinks the size by 1%, so after n passes it is 0.25 × 0.99^n; the loop ends
        // only once renderer.textWidth reports 1.95 or less.
        while (renderer.textWidth(titleItem) > 1.95f) {
            titleItem.halfWidth *= 0.99f;
        }

        // borderTop is halfHeight less 0.1 and less a gap scaled by halfWidth and the title size;
        // the title centre lies halfway between it and 0.5. With halfHeight 1.0, halfWidth 0.6 and
        // title size 0.2, borderTop is 0.84 and centerY 0.92.
        float borderTop = halfHeight + -0.1f - halfWidth * 0.5f * titleItem.halfWidth;
        titleItem.centerY = borderTop * 0.5f + 0.5f;
        titleItem.red = 0.0f;
        titleItem.green = 0.22500001f;
        titleItem.blue = 0.75f;

        // Title: highlight
        titleHighlight = new MenuItem();
        titleHighlight.label = " ";
        titleHighlight.level = 0;
        titleHighlight.centerX = 0;
        titleHighlight.halfWidth = titleItem.halfWidth * 0.5f;
        // The halfHeight and borderTop terms cancel, leaving title.centerY − 1.25 × halfWidth ×
        // title.halfWidth; with the numbers above that is 0.92 − 0.15 = 0.77.
        titleHighlight.centerY = halfHeight + -0.1f - halfWidth * 1.5f * titleItem.halfWidth - borderTop + titleItem.centerY - halfWidth * 0.5f * titleHighlight.halfWidth;
        titleHighlight.red = 0.0f;
        titleHighlight.green = 0.22500001f;
        titleHighlight.blue = 0.75f;

        // Version Text
        versionItem = new MenuItem();
        versionItem.label = "VERSION 1.20";
        versionItem.level = -1;
        // titleHighlight.halfWidth is half the title size, so this x equals −7.5 title sizes; the
        // version sits one title size below the title centre at a quarter of its size.
        versionItem.centerX = -titleHighlight.halfWidth * 15;
        versionItem.centerY = titleItem.centerY - titleItem.halfWidth * 1.0f;
        versionItem.halfWidth = titleItem.halfWidth * 0.25f;
        versionItem.glowRed = 0.0f;
        versionItem.glowGreen = 0.30f;
        versionItem.glowBlue = 1.0f;
        versionItem.red = 0.00f;
        versionItem.green = 0.13125f;
        versionItem.blue = 0.375f;

        profileNameItem = new MenuItem();
        profileNameItem.label = GameState.instance.profileName;
        profileNameItem.halfWidth = 0.02f;

        // Each country slot takes the matching letter of profileCountry, falling back to the same
        // position of "XX" when the stored code is shorter than two letters.
        for (int k = 0; k < initialsCountry.length; k++)
        {
            initialsCountry[k] = new MenuItem();
            initialsCountry[k].label = k < GameState.instance.profileCountry.length() ? GameState.instance.profileCountry.substring(k, k + 1) : "XX".substring(k, k + 1);
            initialsCountry[k].halfWidth = 0.08f;
            initialsCountry[k].selected = true;
        }

        // Name slots copy profileName one character per slot, so only the first ten characters
        // show. An empty name fills the slots from "ANONYMOUS-------", while a short non-empty
        // name is padded with "-" blanks.
        for (int k = 0; k < nameChars.length; k++)
        {
            nameChars[k] = new MenuItem();
            nameChars[k].label = k < GameState.instance.profileName.length() ? GameState.instance.profileName.substring(k, k + 1) :
                GameState.instance.profileName.isEmpty() ? "ANONYMOUS-------".substring(k, k + 1) : "-";
            nameChars[k].halfWidth = 0.08f;
            nameChars[k].selected = true;
        }

        for (int k = 0; k < alphabetChars.length; k++)
        {
            alphabetChars[k] = new MenuItem();
            alphabetChars[k].label = "" + alphabet[k];
            alphabetChars[k].halfWidth = 0.08f;
            alphabetChars[k].selected = true;
        }

        okItem = new MenuItem();
        okItem.label = "OK";
        okItem.halfWidth = 0.08f;

        // Play menu item
        playItem = new MenuItem();
        playItem.label = "PLAY";
        playItem.level = 0;
        playItem.centerX = 0;
        // PLAY is 1.5 title sizes, and the other entries derive from it: TOP SCORES 0.35 of PLAY,
        // SETTINGS and CONTACT 0.2.
        playItem.halfWidth = titleItem.halfWidth * 1.5f;
        playItem.centerY = -0.5f;
        playItem.red = 0.0f;
        playItem.green = 0.22500001f;
        playItem.blue = 0.75f;

        castItem = new MenuItem();
        castItem.label = "CAST";
        castItem.level = 0;
        castItem.centerX = -0.90f;
        castItem.centerY = -0.5f;
        castItem.halfWidth = 0.02f;

        // Top Scores menu item
        topScoresItem = new MenuItem();
        topScoresItem.label = "TOP SCORES";
        topScoresItem.level = 0;
        topScoresItem.centerX = 0;
        topScoresItem.halfWidth = playItem.halfWidth * 0.35f;
        topScoresItem.centerY = playItem.centerY - 0.25f;

        // Settings menu item (bottom-left)
        settingsItem = new MenuItem();
        settingsItem.label = "SETTINGS";
        settingsItem.level = 1;
        // x is set here and again in layoutItems; y is set only there, because it depends on the
        // bottom inset and banner.
        settingsItem.centerX = -halfWidth + halfWidth * 0.05f;
        settingsItem.halfWidth = playItem.halfWidth * 0.2f;

        // Contact menu item (bottom-right)
        contactItem = new MenuItem();
        contactItem.label = "CONTACT";
        contactItem.level = -1;
        contactItem.centerX = halfWidth - halfWidth * 0.05f;
        contactItem.halfWidth = playItem.halfWidth * 0.2f;

        // The support ID shares the CONTACT position, but drawFrame shows it only on the settings
        // screen, while CONTACT shows only in state 1.
        supportIdItem = new MenuItem();
        supportIdItem.label = GameState.getInstance().getStringDefault("dispC", "");
        supportIdItem.level = -1;
        supportIdItem.centerX = halfWidth - halfWidth * 0.05f;
        supportIdItem.halfWidth = playItem.halfWidth * 0.2f;
        // Scales whatever colour MenuItem starts with to 65%, dimming the ID against other labels.
        supportIdItem.red *= 0.65f;
        supportIdItem.green *= 0.65f;
        supportIdItem.blue *= 0.65f;
        supportIdItem.glowRed *= 0.65f;
        supportIdItem.glowGreen *= 0.65f;
        supportIdItem.glowBlue *= 0.65f;

        settingsTitle = new MenuItem();
        settingsTitle.label = "SETTINGS";
        settingsTitle.level = 0;
        settingsTitle.centerX = 0;
        settingsTitle.halfWidth = 0.075f;

        // Labels sit at x 0.025 and values at −0.025 on a shared row; drawFrame sets the row's y
        // each frame.
        shooterLabel = new MenuItem();
        shooterLabel.label = "SHOOTER:";
        shooterLabel.level = 1;
        shooterLabel.centerX = 0.025f;
        shooterLabel.halfWidth = 0.04f;

        shooterValue = new MenuItem();
        // Each value label reflects the stored setting: 1 maps to the first word and any other
        // value to the second; music and background have three words, with 1 and 2 named and the
        // rest OFF.
        shooterValue.label = GameState.getInstance().shooter == 1 ? "BACK" : "FRONT";
        shooterValue.level = -1;
        shooterValue.centerX = -0.025f;
        shooterValue.halfWidth = 0.04f;
        // Moves the default colour toward red and away from blue so values stand apart from their
        // labels.
        shooterValue.red += 0.4f;
        shooterValue.blue -= 0.2f;
        shooterValue.glowRed += 0.4f;
        shooterValue.glowBlue -= 0.2f;

        rotationLabel = new MenuItem();
        rotationLabel.label = "ROTATION:";
        rotationLabel.level = 1;
        rotationLabel.centerX = 0.025f;
        rotationLabel.halfWidth = 0.04f;

        rotationValue = new MenuItem();
        rotationValue.label = GameState.getInstance().rotation == 1 ? "AUTO" : "MANUAL";
        rotationValue.level = -1;
        rotationValue.centerX = -0.025f;
        rotationValue.halfWidth = 0.04f;
        rotationValue.red += 0.4f;
        rotationValue.blue -= 0.2f;
        rotationValue.glowRed += 0.4f;
        rotationValue.glowBlue -= 0.2f;

        glitterLabel = new MenuItem();
        glitterLabel.label = "GLITTER:";
        glitterLabel.level = 1;
        glitterLabel.centerX = 0.025f;
        glitterLabel.halfWidth = 0.04f;

        glitterValue = new MenuItem();
        glitterValue.label = GameState.getInstance().glitter == 1 ? "ON" : "OFF";
        glitterValue.level = -1;
        glitterValue.centerX = -0.025f;
        glitterValue.halfWidth = 0.04f;
        glitterValue.red += 0.4f;
        glitterValue.blue -= 0.2f;
        glitterValue.glowRed += 0.4f;
        glitterValue.glowBlue -= 0.2f;

        soundLabel = new MenuItem();
        soundLabel.label = "SOUND FX:";
        soundLabel.level = 1;
        soundLabel.centerX = 0.025f;
        soundLabel.halfWidth = 0.04f;

        soundValue = new MenuItem();
        soundValue.label = GameState.getInstance().sfx == 1 ? "ON" : "OFF";
        soundValue.level = -1;
        soundValue.centerX = -0.025f;
        soundValue.halfWidth = 0.04f;
        soundValue.red += 0.4f;
        soundValue.blue -= 0.2f;
        soundValue.glowRed += 0.4f;
        soundValue.glowBlue -= 0.2f;

        musicLabel = new MenuItem();
        musicLabel.label = "MUSIC:";
        musicLabel.level = 1;
        musicLabel.centerX = 0.025f;
        musicLabel.halfWidth = 0.04f;

        musicValue = new MenuItem();
        musicValue.label = GameState.getInstance().music == 1 ? "BLUE" : GameState.getInstance().music == 2 ? "RED" : "OFF";
        musicValue.level = -1;
        musicValue.centerX = -0.025f;
        musicValue.halfWidth = 0.04f;
        musicValue.red += 0.4f;
        musicValue.blue -= 0.2f;
        musicValue.glowRed += 0.4f;
        musicValue.glowBlue -= 0.2f;

        backgroundLabel = new MenuItem();
        backgroundLabel.label = "BACKGROUND:";
        backgroundLabel.level = 1;
        backgroundLabel.centerX = 0.025f;
        backgroundLabel.halfWidth = 0.04f;

        backgroundValue = new MenuItem();
        backgroundValue.label = GameState.getInstance().background == 1 ? "MINIMAL" : GameState.getInstance().background == 2 ? "FULL" : "OFF";
        backgroundValue.level = -1;
        backgroundValue.centerX = -0.025f;
        backgroundValue.halfWidth = 0.04f;
        backgroundValue.red += 0.4f;
        backgroundValue.blue -= 0.2f;
        backgroundValue.glowRed += 0.4f;
        backgroundValue.glowBlue -= 0.2f;

        enterCodeItem = new MenuItem();
        enterCodeItem.label = "ENTER CODE";
        enterCodeItem.level = 0;
        enterCodeItem.centerX = 0;
        enterCodeItem.halfWidth = 0.04f;

        // The label is chosen once here from the stored "noInter" value being nonzero; taps on the
        // row go to renderer.togglePopupAds.
        boolean popupDisabled = GameState.getInstance().getLong("noInter") != 0L;
        pauseAdsItem = new MenuItem();
        pauseAdsItem.label = popupDisabled ? "UNPAUSE POPUP ADS" : "PAUSE POPUP ADS";
        pauseAdsItem.level = 0;
        pauseAdsItem.centerX = 0;
        pauseAdsItem.halfWidth = 0.04f;

        resetConsentItem = new MenuItem();
        resetConsentItem.label = "RESET CONSENT(S)";
        resetConsentItem.level = 0;
        resetConsentItem.centerX = 0;
        resetConsentItem.halfWidth = 0.04f;

        // SAVE and CANCEL share a row at x ±0.4; drawFrame sets their y after placing the optional
        // rows.
        saveItem = new MenuItem();
        saveItem.label = "SAVE";
        saveItem.level = 0;
        saveItem.centerX = 0.4f;
        saveItem.halfWidth = 0.05f;

        cancelItem = new MenuItem();
        cancelItem.label = "CANCEL";
        cancelItem.level = 0;
        cancelItem.centerX = -0.4f;
        cancelItem.halfWidth = 0.05f;

        // Progress menu item
        progressLabel = new MenuItem();
        progressLabel.label = "PROGRESS";
        progressLabel.level = 0;
        progressLabel.halfWidth = 0.075f;

        // Intermission menu item
        intermissionLabel = new MenuItem();
        intermissionLabel.label = "INTERMISSION";
        intermissionLabel.level = 0;
        intermissionLabel.halfWidth = 0.0375f;
    }

    /**
     * Creates the HUD counters, the menu button and the seven loading dots, then builds the menus
     * and places everything. Counter labels take their text from the renderer at build time.
     */
    public void buildHud()
    {
        GameState.getInstance();

        menuButton = new MenuItem();
        menuButton.label = "MENU";
        menuButton.level = -1;
        // When GameState.disabled is set each HUD size uses the smaller constant, about half; both
        // choices are then scaled by 0.65, so the menu button is 0.026975 normally and 0.013975
        // when disabled.
        menuButton.halfWidth = (GameState.disabled ? 0.0215f : 0.0415f) * 0.65f;

        dot1 = new MenuItem();
        dot1.label = ".";
        dot1.halfWidth = (GameState.disabled ? 0.0215f : 0.0415f) * 0.65f;

        dot2 = new MenuItem();
        dot2.label = ".";
        dot2.halfWidth = (GameState.disabled ? 0.0215f : 0.0415f) * 0.65f;

        dot3 = new MenuItem();
        dot3.label = ".";
        dot3.halfWidth = (GameState.disabled ? 0.0215f : 0.0415f) * 0.65f;

        dot4 = new MenuItem();
        dot4.label = ".";
        dot4.halfWidth = (GameState.disabled ? 0.0215f : 0.0415f) * 0.65f;

        dot5 = new MenuItem();
        dot5.label = ".";
        dot5.halfWidth = (GameState.disabled ? 0.0215f : 0.0415f) * 0.65f;

        dot6 = new MenuItem();
        dot6.label = ".";
        dot6.halfWidth = (GameState.disabled ? 0.0215f : 0.0415f) * 0.65f;

        dot7 = new MenuItem();
        dot7.label = ".";
        dot7.halfWidth = (GameState.disabled ? 0.0215f : 0.0415f) * 0.65f;

        dot1.centerX -= 0.02f;
        dot1.centerY += 0.0f;
        dot2.centerX -= 0.01f;
        dot2.centerY += 0.0f;

        pendingOrbsLabel = new MenuItem();
        pendingOrbsLabel.label = "PENDING ORBS";
        pendingOrbsLabel.level = 1;
        pendingOrbsLabel.halfWidth = (GameState.disabled ? 0.02f : 0.04f) * 0.65f;

        pendingOrbsValue = new MenuItem();
        // Value lines are larger than their labels: 0.075 against 0.04 before the 0.65 factor.
        pendingOrbsValue.selected = true;
        pendingOrbsValue.label = Long.toString(renderer.pendingOrbs);
        pendingOrbsValue.level = 1;
        pendingOrbsValue.halfWidth = (GameState.disabled ? 0.0375f : 0.075f) * 0.65f;

        levelLabel = new MenuItem();
        levelLabel.label = "LEVEL";
        levelLabel.level = 1;
        levelLabel.halfWidth = (GameState.disabled ? 0.02f : 0.04f) * 0.65f;

        levelValue = new MenuItem();
        levelValue.selected = true;
        levelValue.label = Long.toString(renderer.depth);
        levelValue.level = 1;
        levelValue.halfWidth = (GameState.disabled ? 0.0375f : 0.075f) * 0.65f;

        scoreLabel = new MenuItem();
        scoreLabel.label = "SCORE";
        scoreLabel.level = 1;
        scoreLabel.halfWidth = (GameState.disabled ? 0.02f : 0.04f) * 0.65f;

        scoreValue = new MenuItem();
        scoreValue.selected = true;
        scoreValue.label = Long.toString(renderer.timestamp);
        scoreValue.level = 1;
        scoreValue.halfWidth = (GameState.disabled ? 0.0375f : 0.075f) * 0.65f;

        highLevelLabel = new MenuItem();
        highLevelLabel.label = "HIGH LEVEL";
        highLevelLabel.level = 1;
        highLevelLabel.halfWidth = (GameState.disabled ? 0.02f : 0.04f) * 0.65f;

        highLevelValue = new MenuItem();
        highLevelValue.selected = true;
        highLevelValue.label = Long.toString(renderer.highLevel);
        highLevelValue.level = 1;
        highLevelValue.halfWidth = (GameState.disabled ? 0.0375f : 0.075f) * 0.65f;

        rankLabel = new MenuItem();
        rankLabel.label = "RANK";
        rankLabel.level = -1;
        rankLabel.halfWidth = (GameState.disabled ? 0.02f : 0.04f) * 0.65f;

        rankValue = new MenuItem();
        rankValue.selected = true;
        // Rank, top player and top level start with a "-" placeholder.
        rankValue.label = "-";
        rankValue.level = -1;
        rankValue.halfWidth = (GameState.disabled ? 0.0375f : 0.075f) * 0.65f;

        topPlayerLabel = new MenuItem();
        topPlayerLabel.label = "TOP PLAYER";
        topPlayerLabel.level = -1;
        topPlayerLabel.halfWidth = (GameState.disabled ? 0.02f : 0.04f) * 0.65f;

        topPlayerValue = new MenuItem();
        topPlayerValue.selected = true;
        topPlayerValue.label = "-";
        topPlayerValue.level = -1;
        topPlayerValue.halfWidth = (GameState.disabled ? 0.0375f : 0.075f) * 0.65f;

        topLevelLabel = new MenuItem();
        topLevelLabel.label = "TOP LEVEL";
        topLevelLabel.level = -1;
        topLevelLabel.halfWidth = (GameState.disabled ? 0.02f : 0.04f) * 0.65f;

        topLevelValue = new MenuItem();
        topLevelValue.selected = true;
        topLevelValue.label = "-";
        topLevelValue.level = -1;
        topLevelValue.halfWidth = (GameState.disabled ? 0.0375f : 0.075f) * 0.65f;

        // buildLayout must come before layoutItems, which returns early without menuButton and
        // positions settingsItem, contactItem and supportIdItem.
        buildLayout();

        layoutItems();
    }

    /**
     * Handles a touch for the current renderer.state and returns true when it used it. The profile
     * panel test compares −touchX with drawing x, as onTouchDrag does, while item tests go through
     * MenuItem.hitTest with per-item factors.
     */
    public boolean handleTouch(float pixelX, float pixelY, float touchX, float touchY, float pressure) {
        // Every touch records the time, whether or not an item is hit.
        renderer.lastTouchTime = renderer.currentTime;

        GameState gs = GameState.instance;

        // Top scores: tapping the profile panel opens the profile editor
        if (renderer.state == 7) {
            float profileX = -halfWidth + 0.2f;
            float profileY = halfHeight - renderer.topInset - 0.1f;
            // The panel hit area is every point with drawing x below profileX + 0.15 and touchY
            // above profileY − 0.15, a corner region rather than a box. Because state becomes 12
            // here, the editor block below runs in the same call and can pick up a letter straight
            // away.
            if (-touchX < profileX + 0.15f && touchY > profileY - 0.15f) {
                renderer.state = 12;
            }
        }

        // Profile editor: pick up a character to drag
        if (renderer.state == 12) {
            // Each array stops at its first hit, but all three arrays are checked, so a touch over
            // slots from two arrays leaves the later one as draggedItem. Country and name slots
            // give up their letter, which is blanked to "-".
            for (MenuItem n : initialsCountry) {
                if (n.hitTest(touchX, touchY, 0.5f, 1)) {
                    draggedItem = new MenuItem();
                    draggedItem.label = n.label;
                    draggedItem.halfWidth = n.halfWidth;
                    draggedItem.selected = n.selected;
                    draggedItem.centerX = n.centerX;
                    draggedItem.centerY = n.centerY;
                    n.label = "-";
                    break;
                }
            }

            for (MenuItem n : nameChars) {
                if (n.hitTest(touchX, touchY, 0.5f, 1)) {
                    draggedItem = new MenuItem();
                    draggedItem.label = n.label;
                    draggedItem.halfWidth = n.halfWidth;
                    draggedItem.selected = n.selected;
                    draggedItem.centerX = n.centerX;
                    draggedItem.centerY = n.centerY;
                    n.label = "-";
                    break;
                }
            }

            // Palette letters are copied without blanking, so each letter can be used any number
            // of times.
            for (MenuItem n : alphabetChars) {
                if (n.hitTest(touchX, touchY, 0.5f, 1)) {
                    draggedItem = new MenuItem();
                    draggedItem.label = n.label;
                    draggedItem.halfWidth = n.halfWidth;
                    draggedItem.selected = n.selected;
                    draggedItem.centerX = n.centerX;
                    draggedItem.centerY = n.centerY;
                    break;
                }
            }

            // The editor takes every touch, hit or not, so later blocks never see it.
            return true;
        }

        // main menu
        if (renderer.state == 1) {
            // Before buildLayout has run there are no items to test, so the touch is swallowed.
            if (playItem == null) { return true; }
            if (playItem.hitTest(touchX, touchY, 2.5f, 1.5f)) {
                // renderer.attractMode is cleared before startGame runs.
                renderer.attractMode = false;
                startGame(true);
                return true;
            }
            if (topScoresItem.hitTest(touchX, touchY, 2.5f, 1.5f)) {
                showTopScores();
                return true;
            }
        }

        // main menu
        if (renderer.state == 1) {
            if (playItem == null) { return true; }
            if (castItem.hitTestScaled(touchX, touchY, 0.4f, 12.0f, 3.5f)) {
                renderer.attractMode = false;
                // CAST sets mapTarget and runs updateModes before startGame reads the mode flags;
                // showCast false skips the colour copy.
                gs.mapTarget = "cast";
                gs.updateModes();
                startGame(false);
                return true;
            }
            if (settingsItem.hitTest(touchX, touchY, 2.0f, 4.0f)) {
                // Entering settings copies the saved values over the working ones, so the screen
                // always opens on what was last saved.
                renderer.state = 11;
                gs.shooter = gs.shooterSaved;
                gs.rotation = gs.rotationSaved;
                gs.glitter = gs.glitterSaved;
                gs.sfx = gs.sfxSaved;
                gs.music = gs.musicSaved;
                gs.background = gs.backgroundSaved;
                return true;
            }
            if (contactItem.hitTest(touchX, touchY, 2.0f, 4.0f)) {
                showContactDialog();
                return true;
            }
        }

        // settings
        if (renderer.state == 11) {
            // Save writes each working value under its preference key, copies it into the saved
            // field used by Cancel and by settings entry, then returns to the main menu.
            if (saveItem.hitTest(touchX, touchY, 1.2f, 2.0f)) {
                gs.putInt("glitter", gs.glitter);
                gs.putInt("rotation", gs.rotation);
                gs.putInt("shooter", gs.shooter);
                gs.putInt("sfx", gs.sfx);
                gs.putInt("music", gs.music);
                gs.putInt("background", gs.background);
                gs.shooterSaved = gs.shooter;
                gs.rotationSaved = gs.rotation;
                gs.glitterSaved = gs.glitter;
                gs.sfxSaved = gs.sfx;
                gs.musicSaved = gs.music;
                gs.backgroundSaved = gs.background;
                renderer.state = 1;
                renderer.onStateChanged();
                return true;
            }
            // Restores the values kept at the last save, undoing any toggles made since in
            // GameState and on the value labels.
            if (cancelItem.hitTest(touchX, touchY, 1.2f, 2.0f)) {
                gs.shooter = gs.shooterSaved;
                gs.rotation = gs.rotationSaved;
                gs.glitter = gs.glitterSaved;
                gs.sfx = gs.sfxSaved;
                gs.music = gs.musicSaved;
                gs.background = gs.backgroundSaved;
                shooterValue.label = gs.shooter == 1 ? "BACK" : "FRONT";
                rotationValue.label = gs.rotation == 1 ? "AUTO" : "MANUAL";
                glitterValue.label = gs.glitter == 1 ? "ON" : "OFF";
                soundValue.label = gs.sfx == 1 ? "ON" : "OFF";
                musicValue.label = gs.music == 1 ? "BLUE" : gs.music == 2 ? "RED" : "OFF";
                backgroundValue.label = gs.background == 1 ? "MINIMAL" : gs.background == 2 ? "FULL" : "OFF";
                renderer.state = 1;
                renderer.onStateChanged();
                return true;
            }
            // Each toggle changes only the working value and its label; nothing is persisted until
            // Save. Two-value settings flip between 0 and 1 through % 2.
            if (shooterValue.hitTest(touchX, touchY, 1.5f, 2.0f)) {
                gs.shooter = (gs.shooter + 1) % 2;
                shooterValue.label = GameState.getInstance().shooter == 1 ? "BACK" : "FRONT";
                return true;
            }
            if (rotationValue.hitTest(touchX, touchY, 1.5f, 2.0f)) {
                gs.rotation = (gs.rotation + 1) % 2;
                rotationValue.label = GameState.getInstance().rotation == 1 ? "AUTO" : "MANUAL";
                return true;
            }
            if (glitterValue.hitTest(touchX, touchY, 1.5f, 2.0f)) {
                gs.glitter = (gs.glitter + 1) % 2;
                glitterValue.label = GameState.getInstance().glitter == 1 ? "ON" : "OFF";
                return true;
            }
            if (soundValue.hitTest(touchX, touchY, 1.5f, 2.0f)) {
                gs.sfx = (gs.sfx + 1) % 2;
                soundValue.label = GameState.getInstance().sfx == 1 ? "ON" : "OFF";
                renderer.updateSoundSettings();
                return true;
            }
            // Music and background cycle through three values with % 3, so music 2 becomes 0 and
            // shows OFF. Only sound and music also notify the renderer on each toggle.
            if (musicValue.hitTest(touchX, touchY, 1.5f, 2.0f)) {
                gs.music = (gs.music + 1) % 3;
                musicValue.label = GameState.getInstance().music == 1 ? "BLUE" : GameState.getInstance().music == 2 ? "RED" : "OFF";
                renderer.onStateChanged();
                return true;
            }
            if (backgroundValue.hitTest(touchX, touchY, 1.5f, 2.0f)) {
                gs.background = (gs.background + 1) % 3;
                backgroundValue.label = GameState.getInstance().background == 1 ? "MINIMAL" : GameState.getInstance().background == 2 ? "FULL" : "OFF";
                return true;
            }
            // These two rows can be hit only while drawn, since drawFrame parks them at y 1000
            // when hidden.
            if (pauseAdsItem.hitTest(touchX, touchY, 3.2f, 2.0f)) {
                renderer.togglePopupAds();
                return true;
            }
            if (enterCodeItem.hitTest(touchX, touchY, 2.2f, 2.0f)) {
                renderer.showEnterCode();
                return true;
            }
            if (resetConsentItem.hitTest(touchX, touchY, 2.2f, 2.0f)) {
                // Privacy options are opened from the UI thread, like the contact dialog.
                OrbWarsGLSurfaceViewStandardActivity.instance.runOnUiThread(new Runnable() { public void run() { OrbWarsGLSurfaceViewStandardActivity.instance.showPrivacyOptions(); } });
                return true;
            }
        }

        // false tells the caller the touch was not used.
        return false;
    }

    public void onTouchDown(float pixelX, float pixelY, float touchX, float touchY, float pressure) {
    }

    /**
     * Only the profile editor reacts to a release. A release on OK saves the edited country and
     * name, and then, whether or not OK was hit, any dragged letter is dropped, so the save reads
     * the slots as they were before this drop.
     */
    public void onTouchUp(float pixelX, float pixelY, float touchX, float touchY, float pressure) {
        if (renderer.state == 12) {
            if (okItem.hitTest(touchX, touchY, 1.0f, 1)) {
                // The country is the two slot labels joined, so a blank slot yields a code
                // containing "-".
                String newProfileCountry = initialsCountry[0].label + initialsCountry[1].label;
                boolean changedOnline = false;
                if (!GameState.instance.profileCountry.equals(newProfileCountry)) {
                    changedOnline = true;
                    GameState.instance.profileCountry = newProfileCountry;
                    GameState.getInstance().putString("profileCountry", GameState.instance.profileCountry);
                }

                String newProfileName = "";
                // Empty and "-" slots are skipped wherever they fall, so gaps close up: slots B,
                // -, O, B, - give "BOB".
                for (MenuItem n : nameChars) {
                    if (n.label.isEmpty() == false && n.label.equals("-") == false) {
                        newProfileName += n.label;
                    }
                }
                if (!GameState.instance.profileName.equals(newProfileName)) {
                    changedOnline = true;
                    GameState.instance.profileName = newProfileName;
                    GameState.getInstance().putString("profileName", GameState.instance.profileName);
                    profileNameItem.label = newProfileName;
                }

                // The server is told only when something changed; its completion callback does
                // nothing.
                if (changedOnline) {
                    ServerClient.instance.sendProfile(GameState.instance.profileName, GameState.instance.profileCountry, new Runnable() {
                        public void run() {
                        }
                    });
                }

                // refreshTopScores works from the cached records, so its local-name substitution
                // picks up the new name without a fetch; with nothing cached it starts one.
                refreshTopScores();
                renderer.state = 7;
            }

            // Drop the dragged character onto the slot under the finger
            if (draggedItem != null) {
                // The letter lands in the first country slot and the first name slot under the
                // finger; released over neither it is lost, and a letter taken from a slot leaves
                // that slot blank.
                for (MenuItem n : initialsCountry) {
                    if (n.hitTest(touchX, touchY, 0.5f, 1)) {
                        n.label = draggedItem.label;
                        break;
                    }
                }

                for (MenuItem n : nameChars) {
                    if (n.hitTest(touchX, touchY, 0.5f, 1)) {
                        n.label = draggedItem.label;
                        break;
                    }
                }

                // Clearing draggedItem ends the drag, so drawFrame stops drawing the floating
                // letter.
                draggedItem = null;
                return;
            }
            return;
        }
    }

    /**
     * A cancelled touch drops the letter being dragged in the profile editor.
     */
    public void onTouchCancel(float pixelX, float pixelY, float touchX, float touchY, float pressure) {
        draggedItem = null;
    }

    /**
     * Moves the floating letter with the finger; x is negated to turn touch x into drawing x, as
     * in the panel test of handleTouch.
     */
    public void onTouchDrag(float pixelX, float pixelY, float touchX, float touchY, float pressure) {
        if (renderer.state == 12 && draggedItem != null) {
            draggedItem.centerX = -touchX;
            draggedItem.centerY = touchY;
        }
    }

    /**
     * Places the edge-anchored items from the half extents and the screen insets, and stores the
     * insets on the renderer, where drawFrame reads topInset. It returns early until renderer and
     * buildHud's items exist, and has to run again after insets, banner fade or mode change.
     */
    public void layoutItems()
    {
        if (renderer == null) { return; }
        if (menuButton == null) { return; }

        // Insets arrive in pixels and become layout units through 2 / minSide, the short side
        // spanning 2 units: a 100-pixel banner on a 1080-pixel short side becomes about 0.185.
        if (mode == 0 && renderer.bannerAlpha > 0) {
            renderer.bannerInset = (ScreenInsets.bannerHeight * 2.0f) / Viewport.instance.minSide;
            renderer.topInset = (ScreenInsets.topInset * 2.0f) / Viewport.instance.minSide;
            renderer.bottomInset = (ScreenInsets.bottomInset * 2.0f) / Viewport.instance.minSide;

            // With a banner of nonzero height the bottom inset is dropped, so the banner height
            // alone lifts the bottom row.
            if (ScreenInsets.bannerHeight > 0) {
                renderer.bottomInset = 0.0f;
            }
        }
        else {
            // Without a visible banner, or outside mode 0, only the system insets apply.
            renderer.bannerInset = 0.0f;
            renderer.topInset = (ScreenInsets.topInset * 2.0f) / Viewport.instance.minSide;
            renderer.bottomInset = (ScreenInsets.bottomInset * 2.0f) / Viewport.instance.minSide;
        }

        // topMargin holds the top inset and is subtracted at the top edge. bottomMargin holds the
        // banner plus the bottom inset and is added at the bottom edge.
        float topMargin = renderer.topInset;
        float bottomMargin = renderer.bannerInset + renderer.bottomInset;

        // The menu button sits two of its sizes in from the +halfWidth, +halfHeight corner, below
        // the top inset; debug mode moves it a further 0.1 inward on both axes.
        menuButton.centerX = halfWidth - menuButton.halfWidth * 2.0f - (GameState.debugEnabled ? 0.1f : 0.0f);
        menuButton.centerY = halfHeight - menuButton.halfWidth * 2.0f - (GameState.debugEnabled ? 0.1f : 0.0f) - topMargin;
        // The seven dots are fixed offsets from dot1, which sits near the −halfWidth top corner
        // below the top inset.
        dot1.centerX = (-halfWidth + menuButton.halfWidth * 2.0f);
        dot2.centerX = (dot1.centerX + 0.01f);
        dot3.centerX = (dot1.centerX + 0.06f);
        dot4.centerX = (dot1.centerX + 0.065f);
        dot5.centerX = (dot1.centerX + 0.105f);
        dot6.centerX = (dot1.centerX + 0.145f);
        dot7.centerX = (dot1.centerX + 0.195f);
        dot1.centerY = (halfHeight - topMargin - menuButton.halfWidth * 2.0f - 0.02f);
        dot2.centerY = (dot1.centerY + -0.035f);
        dot3.centerY = (dot1.centerY + -0.025f);
        dot4.centerY = (dot1.centerY + 0.010f);
        dot5.centerY = (dot1.centerY + 0.035f);
        dot6.centerY = (dot1.centerY + 0.050f);
        dot7.centerY = (dot1.centerY + 0.050f);

        contactItem.centerX = halfWidth - halfWidth * 0.05f;
        // Settings, contact and support ID share one bottom line, 0.05 plus settingsItem's size
        // above the bottom edge, raised by the banner and bottom insets.
        contactItem.centerY = -halfHeight + 0.05f + settingsItem.halfWidth + bottomMargin;
        settingsItem.centerX = -halfWidth + halfWidth * 0.05f;
        settingsItem.centerY = -halfHeight + 0.05f + settingsItem.halfWidth + bottomMargin;
        supportIdItem.centerX = halfWidth - halfWidth * 0.05f;
        supportIdItem.centerY = -halfHeight + 0.05f + settingsItem.halfWidth + bottomMargin;

        // The left HUD column stacks upward: each value sits one label size plus its own size
        // above the previous label's centre, and each label 2.5 of its sizes higher again. With
        // normal sizes 0.026 and 0.04875, highLevelValue is at −halfHeight + 0.07475 and
        // highLevelLabel at −halfHeight + 0.13975, before bottomMargin.
        highLevelValue.centerX = -halfWidth + (GameState.debugEnabled ? 0.1f : 0.03f);
        highLevelValue.centerY = -halfHeight + highLevelLabel.halfWidth + highLevelValue.halfWidth + bottomMargin;
        highLevelLabel.centerX = -halfWidth + (GameState.debugEnabled ? 0.1f : 0.03f);
        highLevelLabel.centerY = -halfHeight + highLevelLabel.halfWidth * 2.5f + highLevelLabel.halfWidth + highLevelValue.halfWidth + bottomMargin;
        scoreValue.centerX = -halfWidth + (GameState.debugEnabled ? 0.1f : 0.03f);
        scoreValue.centerY = highLevelLabel.centerY + highLevelLabel.halfWidth + scoreValue.halfWidth;
        scoreLabel.centerX = -halfWidth + (GameState.debugEnabled ? 0.1f : 0.03f);
        scoreLabel.centerY = highLevelLabel.centerY + highLevelLabel.halfWidth + scoreLabel.halfWidth * 2.5f + scoreValue.halfWidth;
        levelValue.centerX = -halfWidth + (GameState.debugEnabled ? 0.1f : 0.03f);
        levelValue.centerY = scoreLabel.centerY + scoreLabel.halfWidth + levelValue.halfWidth;
        levelLabel.centerX = -halfWidth + (GameState.debugEnabled ? 0.1f : 0.03f);
        levelLabel.centerY = scoreLabel.centerY + scoreLabel.halfWidth + levelLabel.halfWidth * 2.5f + levelValue.halfWidth;
        pendingOrbsValue.centerX = -halfWidth + (GameState.debugEnabled ? 0.1f : 0.03f);
        pendingOrbsValue.centerY = levelLabel.centerY + levelLabel.halfWidth + pendingOrbsValue.halfWidth;
        pendingOrbsLabel.centerX = -halfWidth + (GameState.debugEnabled ? 0.1f : 0.03f);
        pendingOrbsLabel.centerY = levelLabel.centerY + levelLabel.halfWidth + pendingOrbsLabel.halfWidth * 2.5f + pendingOrbsValue.halfWidth;

        // The right column mirrors the left at +halfWidth; topPlayerLabel uses scoreValue's size,
        // which equals topPlayerValue's as built in buildHud, so the spacing matches.
        topLevelValue.centerX = halfWidth - (GameState.debugEnabled ? 0.1f : 0.03f);
        topLevelValue.centerY = -halfHeight + topLevelLabel.halfWidth + topLevelValue.halfWidth + bottomMargin;
        topLevelLabel.centerX = halfWidth - (GameState.debugEnabled ? 0.1f : 0.03f);
        topLevelLabel.centerY = -halfHeight + topLevelLabel.halfWidth * 2.5f + topLevelLabel.halfWidth + topLevelValue.halfWidth + bottomMargin;
        topPlayerValue.centerX = halfWidth - (GameState.debugEnabled ? 0.1f : 0.03f);
        topPlayerValue.centerY = topLevelLabel.centerY + topLevelLabel.halfWidth + topPlayerValue.halfWidth;
        topPlayerLabel.centerX = halfWidth - (GameState.debugEnabled ? 0.1f : 0.03f);
        topPlayerLabel.centerY = topLevelLabel.centerY + topLevelLabel.halfWidth + topPlayerLabel.halfWidth * 2.5f + scoreValue.halfWidth;
        rankValue.centerX = halfWidth - (GameState.debugEnabled ? 0.1f : 0.03f);
        rankValue.centerY = topPlayerLabel.centerY + topPlayerLabel.halfWidth + rankValue.halfWidth;
        rankLabel.centerX = halfWidth - (GameState.debugEnabled ? 0.1f : 0.03f);
        rankLabel.centerY = topPlayerLabel.centerY + topPlayerLabel.halfWidth + rankLabel.halfWidth * 2.5f + rankValue.halfWidth;
    }

    /**
     * Fills one shared index buffer slot with quad indices for the larger of the text and panel
     * quad counts, which drawFrame updates, and uploads it to the element array buffer currently
     * bound, so the caller must bind that buffer first.
     */
    public void uploadQuads(GL10 gl, Viewport viewport) {
        CharBuffer[] cb = GameRenderer.indexBuffers;

        // At least one quad is always covered. The buffer holds 12 two-byte entries per quad, 12
        // entries per quad are copied in, and glBufferData takes its size in bytes, so 12 bytes,
        // six 16-bit indices, per quad are sent; for 100 quads that is 2,400 bytes allocated,
        // 1,200 entries copied and 1,200 bytes uploaded.
        int indexBufferSize = Math.max(1, Math.max(renderer.textQuadCount, renderer.panelQuadCount)) * 12;
        int quadCount = Math.max(1, Math.max(renderer.textQuadCount, renderer.panelQuadCount));

        // Check to see if we need a larger index buffer and allocate
        if ( cb[bufferIndex] == null || cb[bufferIndex].capacity() < quadCount * 12 ) {
            if (cb[bufferIndex] != null) {
                cb[bufferIndex].clear();
            }

            int targetSize = quadCount * 24;
            // A direct buffer in native byte order is what GL reads from native memory, and
            // asCharBuffer views it as 16-bit entries.
            cb[bufferIndex] = ByteBuffer.allocateDirect(targetSize).order(ByteOrder.nativeOrder()).asCharBuffer();

            checkGlError(gl, "621a12r");

            Log.e("MEM", "5alloc " + cb[bufferIndex].capacity() + " " + targetSize);
        }
        else {
            // Clear
            cb[bufferIndex].clear();
            checkGlError(gl, "621a15");
        }

        // GameRenderer.quadIndices must hold at least 12 entries per quad; position goes back to 0
        // so GL reads from the start.
        cb[bufferIndex].put(GameRenderer.quadIndices, 0, indexBufferSize).position(0);
        checkGlError(gl, "621a13");

        // Upload the index data
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferSize, cb[bufferIndex], GLES20.GL_DYNAMIC_DRAW);
        checkGlError(gl, "621a14");

        // Store the array back after we've potentially allocated a new buffer
        GameRenderer.indexBuffers = cb;
    }

    public void onFrameStart()
    {
    }

    /**
     * Appends this frame's text quads to GameRenderer.textVertices, starting at
     * renderer.textQuadCount and writing the new count back at the end, so text added earlier in
     * the frame is kept. Each group fades with its own renderer alpha, and positions that depend
     * on a fade or on optional rows are set here; the profile editor's hit tests use the positions
     * left by the last frame.
     */
    public void drawFrame(GL10 gl, Viewport viewport)
    {
        float menuAlpha = renderer.menuAlpha;
        GameState.getInstance();
        float[] z4 = GameRenderer.textVertices;
        float hudAlpha = renderer.hudAlpha;
        float settingsAlpha = renderer.settingsAlpha;
        float progressAlpha = renderer.progressAlpha;
        float intermissionAlpha = renderer.intermissionAlpha;
        float profileEditAlpha = renderer.profileEditAlpha;
        float profileAlpha = renderer.profileAlpha;

        // Title logo
        int total = renderer.textQuadCount;
        // The title group is appended whatever menuAlpha is, including 0.
        total = renderer.addText(z4, total, titleItem, menuAlpha, menuAlpha, false);
        total = renderer.addText(z4, total, titleHighlight, menuAlpha, menuAlpha, false);
        total = renderer.addText(z4, total, versionItem, menuAlpha, menuAlpha, false);

        if (mode == 0 && GameState.debugEnabled == false) {
            // The menu button takes the highest of the overlay, HUD and profile fades and is
            // forced fully on while the profile panel shows; at 0.25 or less it is hidden, so
            // overlay 0.2 with HUD 0 gives 0.
            float menuButtonAlpha = Math.max(renderer.overlayAlpha, hudAlpha);
            menuButtonAlpha = Math.max(renderer.profileAlpha, menuButtonAlpha);
            menuButtonAlpha = Math.max(renderer.profileEditAlpha, menuButtonAlpha);
            if (renderer.profileAlpha > 0) { menuButtonAlpha = 1.0f; }

            if (GameState.debugEnabled) {
                if (hudAlpha == 1.0f) {
                    menuButtonAlpha = 1.0f;
                }
                else {
                    menuButtonAlpha = 0.0f;
                }
            }

            if (menuButtonAlpha <= 0.25f) {
                menuButtonAlpha = 0.0f;
            }

            total = renderer.addPlainText(z4, total, menuButton, menuButtonAlpha, menuButtonAlpha);
        }

        // The pending-orbs pair shows only while the count is nonzero.
        if (renderer.pendingOrbs != 0) {
            total = renderer.addPlainText(z4, total, pendingOrbsLabel, hudAlpha, hudAlpha);
            total = renderer.addPlainText(z4, total, pendingOrbsValue, hudAlpha, hudAlpha);
        }

        // Scroll menu updating
        if (scrollPos < scrollTarget) {
            // scrollPos moves 0.01 per unit of frameDelta toward the target and is clamped so it
            // never overshoots; with frameDelta 16 it moves 0.16 a frame and goes from 0 to 1 in
            // seven frames.
            scrollPos += renderer.frameDelta * 0.01f;
            if (scrollPos >= scrollTarget) {
                scrollPos = scrollTarget;
            }
        }
        if (scrollPos > scrollTarget) {
            scrollPos -= renderer.frameDelta * 0.01f;
            if (scrollPos <= scrollTarget) {
                scrollPos = scrollTarget;
            }
        }

        // Draw labels going left
        if (scrollPos < 0.99f) {
            // The left column fades out as scrollPos rises; x is set again each frame from
            // halfWidth and the debug flag.
            float columnAlpha = hudAlpha * (1.0f - scrollPos);

            float leftX = -halfWidth + (GameState.debugEnabled ? 0.1f : 0.03f);
            levelLabel.centerX = leftX;
            levelValue.centerX = leftX;
            scoreLabel.centerX = leftX;
            scoreValue.centerX = leftX;
            highLevelLabel.centerX = leftX;
            highLevelValue.centerX = leftX;
            total = renderer.addPlainText(z4, total, levelLabel, columnAlpha, columnAlpha);
            total = renderer.addPlainText(z4, total, levelValue, columnAlpha, columnAlpha);
            total = renderer.addPlainText(z4, total, scoreLabel, columnAlpha, columnAlpha);
            total = renderer.addPlainText(z4, total, scoreValue, columnAlpha, columnAlpha);
            total = renderer.addPlainText(z4, total, highLevelLabel, columnAlpha, columnAlpha);
            total = renderer.addPlainText(z4, total, highLevelValue, columnAlpha, columnAlpha);
        }

        // Draw labels going right
        if (scrollPos > 0.01f) {
            // The right column's fade is scrollPos itself, so the two columns' fades always add up
            // to hudAlpha.
            float columnAlpha = hudAlpha * scrollPos;

            float rightX = halfWidth - (GameState.debugEnabled ? 0.1f : 0.03f);
            rankLabel.centerX = rightX;
            rankValue.centerX = rightX;
            topPlayerLabel.centerX = rightX;
            topPlayerValue.centerX = rightX;
            topLevelLabel.centerX = rightX;
            topLevelValue.centerX = rightX;
            total = renderer.addPlainText(z4, total, rankLabel, columnAlpha, columnAlpha);
            total = renderer.addPlainText(z4, total, rankValue, columnAlpha, columnAlpha);
            total = renderer.addPlainText(z4, total, topPlayerLabel, columnAlpha, columnAlpha);
            total = renderer.addPlainText(z4, total, topPlayerValue, columnAlpha, columnAlpha);
            total = renderer.addPlainText(z4, total, topLevelLabel, columnAlpha, columnAlpha);
            total = renderer.addPlainText(z4, total, topLevelValue, columnAlpha, columnAlpha);
        }

        // popupLine1 acts as the switch for all three lines, which setPopupText creates together.
        if (popupLine1 != null) {
            total = renderer.addPlainText(z4, total, popupLine1, hudAlpha, hudAlpha);
            total = renderer.addPlainText(z4, total, popupLine2, hudAlpha, hudAlpha);
            total = renderer.addPlainText(z4, total, popupLine3, hudAlpha, hudAlpha);
        }

        if (profileEditAlpha > 0 || profileAlpha > 0) {
            // Profile panel: blends between the small corner panel and the open editor
            float panelX = -halfWidth + 0.2f;
            // Each panel value blends linearly between closed and open by profileEditAlpha e and
            // closed = 1 − e. With e 0.5, size is 0.3 × 0.5 + 0.1 × 0.5 = 0.2, centre x is half of
            // panelX, char spacing 0.15 and letter size 0.75 of full.
            float closed = 1.0f - profileEditAlpha;
            float closedSize = 0.1f * closed;
            float panelSize = profileEditAlpha * 0.3f + closedSize;
            float panelCenterX = profileEditAlpha * 0.0f + panelX * closed;
            float panelCenterY = (halfHeight - renderer.topInset - 0.5f) * profileEditAlpha + (halfHeight - renderer.topInset - 0.1f) * closed;
            float charSpacing = profileEditAlpha * 0.2f + closedSize;
            float letterSize = alphabetChars[0].halfWidth;
            float charSize = letterSize * profileEditAlpha + letterSize * 0.5f * closed;
            // panelAlpha adds the editor and panel fades, so it can exceed 1 while both are up.
            float panelAlpha = profileEditAlpha + profileAlpha;

            renderer.panelQuadCount = renderer.addPanel(GameRenderer.panelVertices, renderer.panelQuadCount, GameRenderer.panelColor,
                panelCenterX, panelCenterY,
                panelSize, panelSize,
                panelAlpha);

            // Panel initials
            for (int i = 0; i < initialsCountry.length; i++) {
                MenuItem ni = initialsCountry[i];
                // Slot i lands at −halfWidth + (3 − i) × charSpacing; these letters fade with the
                // editor alone, so the closed panel does not show them.
                ni.centerX = -halfWidth + 2.0f * charSpacing - i * charSpacing + charSpacing;
                ni.centerY = halfHeight - renderer.topInset - 0.30f;
                ni.halfWidth = charSize;

                total = renderer.addText(z4, total, ni, profileEditAlpha, profileEditAlpha, false);
            }

            // Panel name
            profileNameItem.centerX = panelCenterX;
            // The name drops further below the panel centre as the editor opens, by up to 0.15,
            // and fades with profileAlpha.
            profileNameItem.centerY = panelCenterY - 0.14f - 0.15f * profileEditAlpha;
            total = renderer.addText(z4, total, profileNameItem, profileAlpha, profileAlpha, false);

            // Panel flag
            float flagY = halfHeight - renderer.topInset - 0.35f - profileEditAlpha * 0.05f;
            String country = initialsCountry[0].label + initialsCountry[1].label;
            // The flag comes from the two slot labels, so it follows edits before OK is pressed; a
            // missing code or index 0 draws none. The index is passed to addFlag as index % 16 and
            // index / 16, so 37 gives 5 and 2.
            Integer imageIndex = (Integer) CountryFlagIndex.instance.codeIndex.get(country);
            if (imageIndex != null && imageIndex.intValue() != 0) {
                float[] flagVertices = GameRenderer.flagVertices;
                if (flagVertices != null) {
                    float flagX = -halfWidth + 0.05f - 0.0f;
                    // The flag's width is charSpacing and its height three quarters of that, so it
                    // grows as the editor opens.
                    renderer.flagQuadCount = renderer.addFlag(flagVertices, renderer.flagQuadCount, flagX, flagY, flagX + charSpacing, flagY + charSpacing * 0.75f,
                        imageIndex.intValue() % 16, imageIndex.intValue() / 16, panelAlpha, panelAlpha);
                }
            }
        }

        if (profileEditAlpha > 0) {
            // Name characters
            for (int i = 0; i < nameChars.length; i++) {
                MenuItem nc = nameChars[i];
                // The ten name slots run from x 0.925 to −0.875 in steps of 0.2.
                nc.centerX = 1.0f - i * 0.2f - 0.075f;
                nc.centerY = halfHeight - renderer.topInset - 0.95f;

                // The dimmed value goes only into the second alpha argument.
                float dim = nc.label.equals("-") ? 0.5f : 1.0f; // dim the blank slots
                total = renderer.addText(z4, total, nc, profileEditAlpha, profileEditAlpha * dim, false);
            }

            // Alphabet characters
            for (int i = 0; i < alphabetChars.length; i++) {
                // Eight letters per row: the 26 letters fill three rows and leave Y and Z alone on
                // a fourth, rows 0.175 apart.
                int row = i / 8;
                int col = i % 8;
                MenuItem ac = alphabetChars[i];
                ac.centerX = 1.0f - col * 0.25f - 0.125f;
                ac.centerY = halfHeight - renderer.topInset - 1.45f - row * 0.175f;
                total = renderer.addText(z4, total, ac, profileEditAlpha, profileEditAlpha, false);
            }

            // Character being dragged
            if (draggedItem != null) {
                total = renderer.addText(z4, total, draggedItem, profileEditAlpha, profileEditAlpha, false);
            }

            // confirm button position
            okItem.centerX = 0.0f;
            // OK sits 2.5 below the top reference, under the fourth palette row at 1.45 + 3 ×
            // 0.175 = 1.975.
            okItem.centerY = halfHeight - renderer.topInset - 1.45f - 1.05f;
            total = renderer.addText(z4, total, okItem, profileEditAlpha, profileEditAlpha, false);
        }

        if (menuAlpha > 0) {
            if (castItem != null) {
                // CAST gets the highlight flag only when it is the selected item, while PLAY
                // always passes true.
                total = renderer.addText(z4, total, castItem, menuAlpha, menuAlpha, selected == castItem);
            }
            if (playItem != null) {
                total = renderer.addText(z4, total, playItem, menuAlpha, menuAlpha, true);
            }
            // Two lines frame PLAY one size above and below its centre; TOP SCORES gets thinner
            // ones at 1.25 sizes.
            total = renderer.addUnderline(z4, total, playItem, playItem.centerX, playItem.halfWidth * 1.0f + playItem.centerY, 1.35f, 0.02f, menuAlpha);
            total = renderer.addUnderline(z4, total, playItem, playItem.centerX, playItem.centerY - playItem.halfWidth * 1.0f, 1.35f, 0.02f, menuAlpha);

            // top scores
            if (topScoresItem != null) {
                total = renderer.addText(z4, total, topScoresItem, menuAlpha, menuAlpha, selected == topScoresItem);
                total = renderer.addUnderline(z4, total, topScoresItem, topScoresItem.centerX, topScoresItem.halfWidth * 1.25f + topScoresItem.centerY, 0.95f, 0.015f, menuAlpha);
                total = renderer.addUnderline(z4, total, topScoresItem, topScoresItem.centerX, topScoresItem.centerY - topScoresItem.halfWidth * 1.25f, 0.95f, 0.015f, menuAlpha);
            }

            // Contact menu item (bottom-right)
            if (contactItem != null && renderer.state == 1) {
                // Drawn only in state 1, so the entry vanishes on leaving the main menu even while
                // menuAlpha is still fading out; settings below follows the same rule.
                total = renderer.addText(z4, total, contactItem, menuAlpha, menuAlpha, selected == contactItem);
            }

            // Settings menu item (bottom-left)
            if (settingsItem != null && renderer.state == 1) {
                total = renderer.addText(z4, total, settingsItem, menuAlpha, menuAlpha, selected == settingsItem);
            }
        }

        // Loading dots (top-left)
        if (hudAlpha > 0 && renderer.loadingTicks > 55) {
            // The dots appear only once loadingTicks passes 55 and while the HUD is visible.
            total = renderer.addPlainText(z4, total, dot1, hudAlpha, hudAlpha);
            total = renderer.addPlainText(z4, total, dot2, hudAlpha, hudAlpha);
            total = renderer.addPlainText(z4, total, dot3, hudAlpha, hudAlpha);
            total = renderer.addPlainText(z4, total, dot4, hudAlpha, hudAlpha);
            total = renderer.addPlainText(z4, total, dot5, hudAlpha, hudAlpha);
            total = renderer.addPlainText(z4, total, dot6, hudAlpha, hudAlpha);
            total = renderer.addPlainText(z4, total, dot7, hudAlpha, hudAlpha);
        }

        if (settingsAlpha > 0) {
            // Settings rows are fixed from 0.75 down in steps of 0.125; y is set every frame
            // because the lower rows move with the optional entries.
            settingsTitle.centerY = 0.75f;
            total = renderer.addText(z4, total, settingsTitle, settingsAlpha, settingsAlpha, selected == settingsTitle);
            shooterLabel.centerY = 0.50f;
            total = renderer.addText(z4, total, shooterLabel, settingsAlpha, settingsAlpha, selected == shooterLabel);
            shooterValue.centerY = 0.50f;
            total = renderer.addText(z4, total, shooterValue, settingsAlpha, settingsAlpha, selected == shooterValue);

            rotationLabel.centerY = 0.375f;
            total = renderer.addText(z4, total, rotationLabel, settingsAlpha, settingsAlpha, selected == rotationLabel);
            rotationValue.centerY = 0.375f;
            total = renderer.addText(z4, total, rotationValue, settingsAlpha, settingsAlpha, selected == rotationValue);

            glitterLabel.centerY = 0.25f;
            total = renderer.addText(z4, total, glitterLabel, settingsAlpha, settingsAlpha, selected == glitterLabel);
            glitterValue.centerY = 0.25f;
            total = renderer.addText(z4, total, glitterValue, settingsAlpha, settingsAlpha, selected == glitterValue);

            soundLabel.centerY = 0.125f;
            total = renderer.addText(z4, total, soundLabel, settingsAlpha, settingsAlpha, selected == soundLabel);
            soundValue.centerY = 0.125f;
            total = renderer.addText(z4, total, soundValue, settingsAlpha, settingsAlpha, selected == soundValue);

            musicLabel.centerY = 0.0f;
            total = renderer.addText(z4, total, musicLabel, settingsAlpha, settingsAlpha, selected == musicLabel);
            musicValue.centerY = 0.0f;
            total = renderer.addText(z4, total, musicValue, settingsAlpha, settingsAlpha, selected == musicValue);

            backgroundLabel.centerY = -0.125f;
            total = renderer.addText(z4, total, backgroundLabel, settingsAlpha, settingsAlpha, selected == backgroundLabel);
            backgroundValue.centerY = -0.125f;
            total = renderer.addText(z4, total, backgroundValue, settingsAlpha, settingsAlpha, selected == backgroundValue);

            enterCodeItem.centerY = -0.25f;
            total = renderer.addText(z4, total, enterCodeItem, settingsAlpha, settingsAlpha, selected == enterCodeItem);

            // Optional rows move the save/cancel row down
            int popups = GameState.instance.getInt("bw1flags") & 0xf;
            // Only the low four bits of "bw1flags" decide whether the pause-ads row shows.
            float rowY = -0.375f;
            if (popups != 0) {
                pauseAdsItem.centerY = -0.375f;
                total = renderer.addText(z4, total, pauseAdsItem, settingsAlpha, settingsAlpha, selected == pauseAdsItem);
                rowY = -0.5f;
            }
            else {
                // A hidden row is moved far off screen rather than left at its last y.
                pauseAdsItem.centerY = 1000.0f;
            }

            if (hasCheckedPrivacy == false) {
                // The consent manager is asked once per MenuScreen; later frames reuse the cached
                // answer even if it changes.
                hasCheckedPrivacy = true;
                privacyOptionsRequired = OrbWarsGLSurfaceViewStandardActivity.instance.consentManager.isPrivacyOptionsRequired();
            }
            if (privacyOptionsRequired) {
                resetConsentItem.centerY = rowY;
                total = renderer.addText(z4, total, resetConsentItem, settingsAlpha, settingsAlpha, selected == resetConsentItem);
                rowY += -0.125f;
            }
            else {
                resetConsentItem.centerY = 1000.0f;
            }

            // Each optional row shown pushes SAVE and CANCEL down 0.125: with both shown they land
            // at −0.75, with neither at −0.5.
            float buttonY = rowY + -0.125f;
            saveItem.centerY = buttonY;
            total = renderer.addText(z4, total, saveItem, settingsAlpha, settingsAlpha, selected == saveItem);
            cancelItem.centerY = buttonY;
            total = renderer.addText(z4, total, cancelItem, settingsAlpha, settingsAlpha, selected == cancelItem);

            // The support ID uses the CONTACT position, which layoutItems sets for it.
            total = renderer.addText(z4, total, supportIdItem, settingsAlpha, settingsAlpha, selected == supportIdItem);
        }


        if (progressAlpha > 0) {
            total = renderer.addText(z4, total, progressLabel, progressAlpha, progressAlpha, selected == progressLabel);
        }
        if (intermissionAlpha > 0) {
            total = renderer.addText(z4, total, intermissionLabel, intermissionAlpha, intermissionAlpha, selected == intermissionLabel);
        }

        // Cell labels held by the renderer go through addCellText with the HUD fade.
        int cellTotal = renderer.cellLabels.size();
        for (int i = 0; i < cellTotal; i++) {
            MenuItem t = (MenuItem)renderer.cellLabels.get(i);
            total = renderer.addCellText(z4, total, t, hudAlpha, hudAlpha);
        }

        // Storing the count lets uploadQuads size the index buffer from it.
        renderer.textQuadCount = total;
    }

    /**
     * Third line held back by setPopupText until a popup arrives without a third line of its own.
     */
    public String pendingText = "";
    /**
     * Replaces any popup on screen with three lines, each starting its exit counter offsetX at 1.0. Does nothing
     * while quietMode is nonzero. All three arguments must be non-null.
     */
    public void setPopupText(String line1, String line2, String line3)
    {
        if (renderer.quietMode != 0)
        {
            return;
        }
        // A lone third line is held back and shown with the next popup
        if (line1.length() == 0 && line2.length() == 0 && line3.length() != 0)
        {
            pendingText = line3;
            return;
        }
        // A popup with an empty third line takes the held text and clears it: ("", "", "X")
        // followed by ("A", "B", "") shows A, B and X.
        if (line3.length() == 0 && pendingText.length() != 0)
        {
            line3 = pendingText;
            pendingText = "";
        }

        popupLine1 = new MenuItem();
        popupLine1.offsetX = 1.0f;
        popupLine1.label = line1;
        popupLine1.centerX = 0;
        popupLine1.centerY = -0.50f;
        popupLine1.halfWidth = 0.075f;
        popupLine1.red = 0.5f;
        popupLine1.green = 0.5f;
        popupLine1.blue = 0.90f;
        popupLine1.glowRed = 0.75f;
        popupLine1.glowGreen = 0.75f;
        popupLine1.glowBlue = 1.0f;

        popupLine2 = new MenuItem();
        popupLine2.offsetX = 1.0f;
        popupLine2.label = line2;
        popupLine2.centerX = 0;
        popupLine2.centerY = -0.60f;
        popupLine2.halfWidth = 0.035f;
        popupLine2.red = 0.5f;
        popupLine2.green = 0.5f;
        popupLine2.blue = 0.90f;
        popupLine2.glowRed = 0.75f;
        popupLine2.glowGreen = 0.75f;
        popupLine2.glowBlue = 1.0f;

        popupLine3 = new MenuItem();
        popupLine3.offsetX = 1.0f;
        popupLine3.label = line3;
        popupLine3.centerX = 0;
        popupLine3.centerY = -0.70f;
        popupLine3.halfWidth = 0.035f;
        popupLine3.red = 0.5f;
        popupLine3.green = 0.5f;
        popupLine3.blue = 0.90f;
        popupLine3.glowRed = 0.75f;
        popupLine3.glowGreen = 0.75f;
        popupLine3.glowBlue = 1.0f;
    }
}
