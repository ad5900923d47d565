// Stand-in for the ActiveAndroid ORM, which no registry here serves: the application base class that
// opens the database the manifest's meta-data AA_DB_NAME names, copied first from the assets when the
// app ships one of that name and none exists yet.
package com.activeandroid.app;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.activeandroid.Model;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Application extends android.app.Application {

	@Override
	public void onCreate() {
		super.onCreate();
		String name;
		try {
			ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			name = info.metaData.getString("AA_DB_NAME");
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		File file = getDatabasePath(name);
		if (!file.exists()) {
			copyFromAssets(name, file);
		}
		Model.openDatabase(openOrCreateDatabase(name, MODE_PRIVATE, null));
	}

	private void copyFromAssets(String name, File file) {
		try (InputStream in = getAssets().open(name)) {
			file.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
			}
		} catch (FileNotFoundException e) {
			// No shipped database: an empty one is created.
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
