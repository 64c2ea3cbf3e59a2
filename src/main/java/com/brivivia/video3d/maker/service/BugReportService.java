package com.brivivia.video3d.maker.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.ResultReceiver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes a bug report (device, app and the log) into a file and replies through the ResultReceiver
 * in the "receiver" extra: code 0 with the report's path in "output_file", or a negative code
 * when the report could not be written.
 */
public class BugReportService extends IntentService {

    public static final int ERROR_WRITE_FAILED = -1;

    public BugReportService() {
        super("BugReportService");
    }

    /**
     * Copies the receiver into a plain ResultReceiver, so the intent carries no class of the
     * caller's own (a subclass could not be unparcelled where the class is unknown).
     */
    public static ResultReceiver wrapReceiver(ResultReceiver receiver) {
        Parcel parcel = Parcel.obtain();
        receiver.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ResultReceiver wrapped = ResultReceiver.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return wrapped;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra("receiver");
        File report = new File(getCacheDir(), "bug_report.txt");

        try {
            writeReport(report);
        } catch (IOException e) {
            e.printStackTrace();
            receiver.send(ERROR_WRITE_FAILED, null);
            return;
        }

        Bundle result = new Bundle();
        result.putString("output_file", report.getAbsolutePath());
        receiver.send(0, result);
    }

    private void writeReport(File report) throws IOException {
        PackageInfo info;
        try {
            info = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IOException(e);
        }

        Writer out = new OutputStreamWriter(new FileOutputStream(report), "UTF-8");
        try {
            out.write("App: " + getPackageName() + " " + info.versionName + " (" + info.versionCode + ")\n");
            out.write("Device: " + Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DEVICE + ")\n");
            out.write("Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n");
            out.write("\nLog:\n");
            writeLog(out);
        } finally {
            out.close();
        }
    }

    /**
     * Appends the output of "logcat -d"; where that command can't run, says so instead.
     */
    private void writeLog(Writer out) throws IOException {
        Process process;
        try {
            process = Runtime.getRuntime().exec(new String[]{"logcat", "-d"});
        } catch (IOException e) {
            out.write("logcat is not available: " + e.getMessage() + "\n");
            return;
        }

        BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                out.write(line);
                out.write('\n');
            }
        } finally {
            in.close();
            process.destroy();
        }
    }
}
