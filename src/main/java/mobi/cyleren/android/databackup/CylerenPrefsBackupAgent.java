package mobi.cyleren.android.databackup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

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
			// The helper backs up the named shared-preferences file under PREFS_BACKUP_KEY;
			// restore uses the same key to route the data back.
			SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, "<sharedPrefFileName>");
		    addHelper(PREFS_BACKUP_KEY, helper);
		} 
		catch (Exception e)
		{}
	}
}
