package mobi.cyleren.android.databackup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;

public class CylerenPrefsBackupAgent extends  BackupAgentHelper
{
	  	// A key to uniquely identify the set of backup data
	private static final String PREFS_BACKUP_KEY = "prefs";
	  // Allocate a helper and add it to the backup agent
	@Override
	public void onCreate()
	{
		try
		{
			// The helper backs up the game's save, the private file "petshop" that GameView writes
			// with openFileOutput, under PREFS_BACKUP_KEY; restore uses the same key to route the
			// data back.
			FileBackupHelper helper = new FileBackupHelper(this, "petshop");
		    addHelper(PREFS_BACKUP_KEY, helper);
		} 
		catch (Exception e)
		{}
	}
}
