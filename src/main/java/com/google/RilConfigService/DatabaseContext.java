package com.google.RilConfigService;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;

/**
 * DatabaseContext overrides the getDatabasePath() method used by
 * SQLiteOpenHelper class. This can try to redirect the file
 * path of bizarre database file location
 */
public class DatabaseContext extends ContextWrapper{

    private Context mContext;

    public DatabaseContext(Context base) {
        super(base);
        this.mContext = base;
    }

    @Override
    public File getDatabasePath(String name) {
        String dbfile = "/data/vendor/radio/" + name;
        return new File(dbfile);
    }
}
