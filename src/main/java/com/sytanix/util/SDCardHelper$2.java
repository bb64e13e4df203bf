package com.sytanix.util;

import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;

import org.a.a.a.a_2;

public final class SDCardHelper$2 extends AsyncTask<Void,Void,Void>
{
    final SDCardHelper this$0;
    final File val$destination;
    final File val$fromDirectory;

    public SDCardHelper$2(SDCardHelper sdcardhelper, File file, File file1)
    {
        this.this$0 = sdcardhelper;
        this.val$fromDirectory = file;
        this.val$destination = file1;
    }

    protected Void doInBackground(Void avoid[])
    {
        // Both arguments must be existing directories; otherwise nothing happens.
        if (val$fromDirectory != null && val$fromDirectory.isDirectory() && val$destination != null && val$destination.isDirectory())
        {
            File afile[] = val$fromDirectory.listFiles();
            int i = afile.length;
            for (int j = 0; j < i; j++)
            {
                File file = afile[j];
                // Each entry is wrapped separately, so one IOException does not stop the remaining
                // files.
                try
                {
                    a_2.a(file, val$destination);
                }
                catch(IOException ioexception) { ioexception.printStackTrace(); }
            }
        }

        return null;
    }

}
