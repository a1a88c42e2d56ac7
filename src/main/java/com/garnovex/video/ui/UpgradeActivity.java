/*
 * Downloads a package from the "url" extra into VideoCfg.fileStoreDir while a horizontal progress
 * dialog is shown, then hands the finished file to the package installer. onCreate checks the
 * extra and the storage state, and initUI builds the dialog and starts a ProcessThread. That
 * thread issues a GET through NetworkMgr with a DownloadHttpHandler as the callback. The handler's
 * onStart opens the output file, onDataRecved writes each chunk and moves the progress bar, and
 * onFinish closes the file, starts the installer and posts a message to m_Handler. The static
 * isCannel flag is set by the dialog's listeners and read by onDataRecved, which stops writing
 * once it is set.
 */
package com.garnovex.video.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.Toast;

import com.garnovex.common.utils.ConstDef;
import com.garnovex.common.utils.Logger;
import com.garnovex.common.utils.Utils;
import com.garnovex.video.R;
import com.garnovex.video.network.AbstractHttpHandler;
import com.garnovex.video.network.NetworkMgr;
import com.garnovex.video.utils.VideoCfg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class UpgradeActivity extends Activity
{
    private final static Logger logger = new Logger();
    /**
     * Static and volatile so that a value written on one thread is seen by another. It is set to
     * true by any button press, cancel or dismiss of the dialog, and reset to false when a
     * ProcessThread starts running.
     */
    private static volatile boolean isCannel = false;

    private String mUrl = null;
    private ProgressDialog progressDialog;
    private DownloadHttpHandler handler = null;

    private static final int EVENT_FAILED = 1;
    private static final int EVENT_FINISHED = 2;

    /**
     * Built with the no-argument Handler constructor while the activity is being created, so its
     * messages run on the main thread's looper. That is where the dialog can be dismissed and the
     * activity finished.
     */
    Handler m_Handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            if (msg != null)
            {
                logger.d("Message: " + msg.what);

                switch (msg.what)
                {
                case EVENT_FAILED:
                    Toast.makeText(UpgradeActivity.this, R.string.dialog_upgrade_failed, Toast.LENGTH_SHORT).show();
                    // Dismissing the dialog fires ProcessThread.onDismiss, which sets isCannel, so
                    // any later chunks are refused.
                    progressDialog.dismiss();
                    UpgradeActivity.this.finish();
                    break;
                case EVENT_FINISHED:
                    progressDialog.dismiss();
                    UpgradeActivity.this.finish();
                    break;
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mUrl = getIntent().getStringExtra("url");
        // Both the URL extra and mounted external storage are required. If either is missing, the
        // no_sdcard toast is shown, even when only the URL is absent.
        if (mUrl != null && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            initUI();
        }
        else
        {
            Toast.makeText(UpgradeActivity.this, R.string.no_sdcard, Toast.LENGTH_SHORT).show();
            UpgradeActivity.this.finish();
        }
    }

    private void initUI()
    {
        handler = new DownloadHttpHandler(this);
        ProcessThread mThread = new ProcessThread();
        progressDialog = new ProgressDialog(UpgradeActivity.this);
        progressDialog.setMessage(getString(R.string.dialog_upgrade_title));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // One ProcessThread serves as the click, cancel and dismiss listener, so every way of
        // closing the dialog ends in the same cancel flag.
        progressDialog.setButton(getString(android.R.string.cancel), mThread);
        progressDialog.setProgress(0);
        progressDialog.setMax(100);
        progressDialog.setOnCancelListener(mThread);
        progressDialog.setOnDismissListener(mThread);
        progressDialog.show();
        // The thread is started last, after progressDialog and handler are assigned, because the
        // download callbacks use both.
        mThread.start();
    }

    /**
     * Only non-zero codes post EVENT_FAILED; a zero code is ignored.
     */
    private void handleError(int error)
    {
        if (error != 0)
        {
            m_Handler.sendEmptyMessage(EVENT_FAILED);
        }
    }

    public class ProcessThread extends Thread implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener,
                                                    android.content.DialogInterface.OnClickListener
    {
        public void run()
        {
            // Cleared at the start of each run so a cancel left over from an earlier dialog does
            // not stop this download.
            isCannel = false;
            try
            {
                NetworkMgr.getInstance(UpgradeActivity.this.getApplicationContext()).doRequestURLSingle("GET", mUrl, null, null, handler, true, "", true);
            }
            catch (Exception e)
            {
                // Any exception from the request is logged and reported as ConstDef.FAILED, which
                // shows the failure toast and closes the activity.
                logger.e(e);
                handleError(ConstDef.FAILED);
            }
        }

        public void onClick(DialogInterface dialog, int which)
        {
            isCannel = true;
        }

        public void onDismiss(DialogInterface dialog)
        {
            isCannel = true;
        }

        public void onCancel(DialogInterface dialog)
        {
            isCannel = true;
        }
    }

    public class DownloadHttpHandler extends AbstractHttpHandler
    {
        private String fPath = null;
        private FileOutputStream mFileOS = null;
        private long deltaSize = 0;
        private long fSize = 0;
        private long dSize = 0;

        public DownloadHttpHandler(Context ctx)
        {
            super(ctx);
        }

        @Override
        protected void onStart()
        {
            fPath = VideoCfg.fileStoreDir + Utils.getFilenameFromUrl(mUrl);
            // Prefers the total after the last "/" of Content-Range, so "bytes 0-999/5000" gives
            // "5000". Without that header, Content-Length is used.
            String len = getSingleHeader("Content-Range");
            if (len != null && len.length() > 0)
            {
                String index = "/";
                int j = len.lastIndexOf(index);
                int start = j + index.length();
                len = len.substring(start);
            }
            else
            {
                len = getSingleHeader("Content-Length");
            }

            // Without a length, or with an unknown total ("*"), the size is unknown (-1).
            try
            {
                fSize = Long.parseLong(len);
            }
            catch (NumberFormatException e)
            {
                fSize = -1;
            }
            File file = new File(fPath);
            try
            {
                // createNewFile leaves an existing file in place, and the FileOutputStream then
                // truncates it. If either call fails, mFileOS stays null, so every chunk is
                // refused and onFinish goes straight to handleError.
                file.createNewFile();
                mFileOS = new FileOutputStream(file);
            }
            catch (IOException e)
            {
                logger.e(e);
            }
        }

        @Override
        protected boolean onDataRecved(byte[] data, int len)
        {
            boolean result = false;

            // Returns false when no stream is open or the user has closed the dialog, and true
            // after a chunk is accepted.
            if (mFileOS != null && isCannel == false)
            {
                if (data != null && len > 0)
                {
                    try
                    {
                        mFileOS.write(data, 0, len);
                    }
                    catch (IOException e)
                    {
                        // Records FILE_WRITE_FAILED in nErrorCode and refuses the chunk.
                        nErrorCode = ConstDef.FILE_WRITE_FAILED;
                        return false;
                    }
                }

                dSize += len;
                deltaSize += len;
                // Progress is refreshed once 30 KB (30720 bytes) have arrived since the last
                // refresh, or once those bytes reach 1% of fSize. With fSize 1,000,000, a
                // 10,000-byte delta gives 10000*100/1000000 = 1 and triggers a refresh. Then
                // percent = dSize*100/fSize, so 250,000 received shows 25.
                if (deltaSize >= 1024 * 30 || (deltaSize * 100 / fSize >= 1))
                {
                    long percent = dSize * 100 / fSize;
                    progressDialog.setProgress((int) percent);
                    deltaSize = 0;
                }

                result = true;
            }

            return result;
        }

        @Override
        protected void onFinish()
        {
            if (mFileOS != null)
            {
                try
                {
                    mFileOS.close();
                    mFileOS = null;

                    if (getErrCode() == 0)
                    {
                        // The installer is started only when the bytes received reach fSize. An
                        // unknown size of -1 is passed by any count, while a short download skips
                        // the install but still finishes.
                        if (dSize >= fSize)
                        {
                            // install the app automatically
                            Uri data = Uri.parse("file://" + fPath);
                            Intent newIntent = new Intent(Intent.ACTION_VIEW);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            newIntent.setDataAndType(data, "application/vnd.android.package-archive");
                            UpgradeActivity.this.startActivity(newIntent);
                        }

                        // Posted whether or not the installer was started; the message dismisses
                        // the dialog and finishes this activity.
                        m_Handler.sendEmptyMessage(EVENT_FINISHED);
                    }
                    else
                    {
                        handleError(getErrCode());
                    }
                }
                catch (IOException e)
                {
                    // A failed close is only logged, and in that case neither EVENT_FINISHED nor
                    // EVENT_FAILED is posted.
                    logger.e(e);
                }
            }
            else
            {
                // With no stream open, the error code alone decides whether the failure message is
                // posted.
                handleError(getErrCode());
            }
        }
    }
}
