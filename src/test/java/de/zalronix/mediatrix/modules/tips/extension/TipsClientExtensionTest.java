/*
 * Runs the tip calls of TipsClientExtension against the running server under one login shared by
 * the class. One test takes a tip through save, list, update, read and delete. The other stores an
 * active tip and a future tip in the user's locale and checks that DatabaseTipLoader returns only
 * the first. Tips are told apart by contents made unique with System.nanoTime.
 */
package de.zalronix.mediatrix.modules.tips.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.zalronix.base.client.UserProfile;
import de.zalronix.mediatrix.client.connect.ClientServer;
import de.zalronix.mediatrix.modules.tips.DatabaseTipLoader;
import de.zalronix.mediatrix.modules.tips.data.Tip;

import java.util.ArrayList;
import java.util.List;

import org.jdesktop.swingx.tips.TipOfTheDayModel;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Tips (tips_) from the client over the RPC servlet: the tip editor's calls and the tip of the day. */
public class TipsClientExtensionTest {

    @BeforeClass
    public static void login() throws Exception {
        // One login serves both tests and is closed after the class.
        ClientServer.login();
    }

    @AfterClass
    public static void logout() {
        ClientServer.logout();
    }

    /** Add, list, edit, read and delete a tip as the tip editor does. */
    @Test
    public void editTips() {
        Tip tip = new Tip();
        tip.setContent("tipsedit" + System.nanoTime());
        tip.setLocale("de_DE");
        tip.setLastEditedBy("admin");
        // The returned tip is kept because it carries the id that the later calls need.
        tip = TipsClientExtension.saveOrUpdateTip(tip);
        assertTrue(tip.getId() > 0);
        assertTrue(contents(TipsClientExtension.getAllTips()).contains(tip.getContent()));

        tip.setContent(tip.getContent() + "changed");
        // The tip now has an id, so saving it again must change the stored content, as getTip
        // checks next.
        TipsClientExtension.saveOrUpdateTip(tip);
        assertEquals(tip.getContent(), TipsClientExtension.getTip(tip.getId()).getContent());

        // After deletion the changed content must no longer be in the full list.
        TipsClientExtension.deleteTip(tip);
        assertFalse(contents(TipsClientExtension.getAllTips()).contains(tip.getContent()));
    }

    /** The tip of the day comes from the database: active tips in the user's language, not the future ones. */
    @Test
    public void tipOfTheDay() {
        // The tips use the profile's locale so that the loader, which reads tips in the user's
        // language, can return them.
        String locale = UserProfile.getUserProfile().getConstraints("Locale");
        Tip active = new Tip();
        active.setContent("tipsactive" + System.nanoTime());
        active.setLocale(locale);
        // The active time is in milliseconds: one second in the past here, and 3600000 ms, one
        // hour, ahead for the future tip.
        active.setActive(System.currentTimeMillis() - 1000);
        TipsClientExtension.saveOrUpdateTip(active);
        Tip future = new Tip();
        future.setContent("tipsfuture" + System.nanoTime());
        future.setLocale(locale);
        future.setActive(System.currentTimeMillis() + 3600000);
        TipsClientExtension.saveOrUpdateTip(future);

        // The model is built from the database after both saves, so both tips are stored when it
        // loads.
        TipOfTheDayModel model = new DatabaseTipLoader().loadTips();
        List<Object> tips = new ArrayList<Object>();
        for (int i = 0; i < model.getTipCount(); i++) {
            // getTip returns an Object, which is compared with the stored content strings.
            tips.add(model.getTipAt(i).getTip());
        }
        assertTrue(tips.toString(), tips.contains(active.getContent()));
        assertFalse(tips.toString(), tips.contains(future.getContent()));
    }

    /**
     * Maps tips to their contents, so a tip is found by its unique content string.
     */
    private static List<String> contents(List<Tip> tips) {
        List<String> contents = new ArrayList<String>();
        for (Tip tip : tips) {
            contents.add(tip.getContent());
        }
        return contents;
    }
}
