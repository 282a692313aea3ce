package pl.minoto.en.playstore.petshop;

import static org.junit.Assert.assertEquals;

import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;

import java.io.File;
import java.util.Map;

import mobi.cyleren.android.databackup.CylerenPrefsBackupAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
/**
 * Robolectric runs no native backup code (FileBackupHelper writes no entity under it), so this
 * checks what Android relies on: the agent starts and routes key "prefs" to the game's save file.
 */
public class BackupTest {
    @Test
    public void agentBacksUpTheGameSave() throws Exception {
        CylerenPrefsBackupAgent agent = Robolectric.setupBackupAgent(CylerenPrefsBackupAgent.class);
        // mDispatcher, mHelpers, mFiles and mFilesDir are private framework fields read by
        // reflection; the test fails if the Android version under Robolectric renames them.
        Object dispatcher = get(BackupAgentHelper.class, agent, "mDispatcher");
        Map helpers = (Map) get(dispatcher.getClass(), dispatcher, "mHelpers");
        FileBackupHelper helper = (FileBackupHelper) helpers.get("prefs");
        String[] files = (String[]) get(FileBackupHelper.class, helper, "mFiles");
        File dir = (File) get(FileBackupHelper.class, helper, "mFilesDir");
        // The file under key "prefs" must be the same "petshop" file that writeSave and readSave
        // use.
        assertEquals(agent.getFileStreamPath("petshop"), new File(dir, files[0]));
    }

    private static Object get(Class<?> owner, Object o, String name) throws Exception {
        return GameHost.field(owner, name).get(o);
    }
}
