/*
 * Downloads the resource at the URL passed as the first argument into a temporary file, working in
 * the background. On the UI thread it hands the file's Uri, or null on failure, to the listener.
 * Progress travels through publishProgress as string arrays of message, increment and maximum, and
 * onProgressUpdate applies them to a progress dialog. Failures are logged and stored as a
 * formatted error message that callers can read through getErrorMessage once the listener is
 * called.
 */
package com.ixlatec.team.sport.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.ixlatec.team.sport.R;
import com.ixlatec.team.sport.TaskListener;
import com.ixlatec.team.sport.log.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Download a file.
 */
public class DownloadTask extends AsyncTask<String, String, Uri> {
  protected Context mContext;
  protected ProgressDialog dialog;
  protected TaskListener mListener = null;
  /**
   * Caller-chosen code returned by getResultCode; it is -1 when the two-argument constructor is
   * used.
   */
  protected int resultCode = -1;
  protected String errorMessage = null;

  public DownloadTask(Context context, TaskListener listener, int resultCode) {
    mContext = context;
    dialog = new ProgressDialog(mContext);
    mListener = listener;
    this.resultCode = resultCode;
  }

  public DownloadTask(Context context, TaskListener listener) {
    this(context, listener, -1);
  }

  @Override
  protected Uri doInBackground(String... args) {
    Uri fileUri = null;
    try {
      URL url = new URL(args[0]);
      URLConnection urlConn = url.openConnection();
      // Is -1 when the server reports no length, and that value selects the open-ended read loop
      // below.
      int contentLength = urlConn.getContentLength();

      // Save into temporary file
      File tempFile = File.createTempFile("ical", ".ics");
      FileOutputStream tempOut = new FileOutputStream(tempFile);
      // Set only after every byte is written and flushed; while it is still false, the finally
      // block deletes the temporary file, so a failed download leaves no partial file.
      boolean complete = false;
      BufferedInputStream in = null;
      try {
        byte[] buffer = new byte[1024];
        if (contentLength==-1) {
          // File size unknown, read in chunks until end of stream
          updateProgress(0);
          in = new BufferedInputStream(url.openStream());
          while (true) {
            int bread = in.read(buffer, 0, buffer.length);
            if (bread == -1)
              break; // End of file
            tempOut.write(buffer, 0, bread);
            updateProgress(bread);
          }
          in.close();

        } else {
          // File size known; read in chunks until that size is reached
          updateMaximumProgress(contentLength);
          updateProgress(0);
          in = new BufferedInputStream(url.openStream());

          int bytesRead=0;
          int offset = 0;
          // Each read asks for no more than the bytes still expected. With a length of 2500 and a
          // 1024-byte buffer, the reads take 1024, 1024 and 452 bytes, leaving offset at 2500.
          while (offset < contentLength) {
            bytesRead = in.read(buffer, 0, Math.min(buffer.length, contentLength - offset));
            if (bytesRead == -1)
              break;
            tempOut.write(buffer, 0, bytesRead);
            offset += bytesRead;
            updateProgress(bytesRead);
          }
          in.close();

          // A stream that ends early, say after 2000 of 2500 bytes, raises an IOException whose
          // message goes into the error message, and the temporary file is deleted.
          if (offset != contentLength) {
            throw new IOException("Only read " + offset + " bytes; Expected " + contentLength
                + " bytes.");
          }
        }
        tempOut.flush();
        complete = true;
      } finally {
        tempOut.close();
        if (!complete) {
          tempFile.delete();
        }
        if (in != null) {
          in.close();
        }
      }
      fileUri = Uri.fromFile(tempFile);

    } catch (MalformedURLException e) {
      Log.e(this.getClass().getName(), e.getMessage(), e);
      this.setErrorMessage(String.format(mContext.getResources()
          .getString(R.string.msg_download_url_malformed), args[0], e.getMessage()));
    } catch (IOException e) {
      Log.e(this.getClass().getName(), e.getMessage(), e);
      this.setErrorMessage(String.format(mContext.getResources().getString(
          R.string.msg_download_error), args[0], e.getMessage()));
    } catch (Exception e) {
      Log.e(this.getClass().getName(), e.getMessage(), e);
      this.setErrorMessage(String.format(mContext.getResources().getString(
          R.string.msg_download_error), args[0], e.getMessage()));
    }

    return fileUri;
  }

  @Override
  protected void onPostExecute(Uri errMsg) {
    if (dialog.isShowing()) {
      dialog.dismiss();
    }
    if (mListener != null) {
      mListener.onTaskExecuted(this, errMsg);
    }
  }
  
  @Override
  protected void onProgressUpdate(String... values) {
    if (values!=null) {
      if ((values.length>2) && (values[2].length()>0)) {
        int max = Integer.parseInt(values[2]);
        if (max==0) {
          if (!dialog.isIndeterminate()) {
            dialog.dismiss();
            dialog = new ProgressDialog(mContext);
            dialog.setCancelable(false);
            if (values[0].length()>0) {
              dialog.setMessage(values[0]);
            }
          }
          dialog.setIndeterminate(true);
          dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        } else {
          if (dialog.isIndeterminate()) {
            dialog.dismiss();
            dialog = new ProgressDialog(mContext);
            dialog.setCancelable(false);
            if (values[0].length()>0) {
              dialog.setMessage(values[0]);
            }
          }
          dialog.setIndeterminate(false);
          dialog.setMax(max);
          dialog.setProgress(0);
          dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }
        if (!dialog.isShowing()) {
          dialog.show();
        }
      }
      if ((values.length>0) && (values[0].length()>0)) {
        dialog.setMessage(values[0]);
      }
      if ((values.length>1) && (values[1].length()>0)) {
        dialog.incrementProgressBy(Integer.parseInt(values[1]));
      }
    }
    super.onProgressUpdate(values);
  }

  /**
   * message is a string resource id, which is resolved to text here before publishing.
   */
  public final void updateProgressMessage(int message) {
    this.publishProgress(new String[]{mContext.getResources().getString(message)});
  }

  /**
   * Sets a message and a maximum in one update; a max of 0 asks for the spinner.
   */
  public final void updateProgressMessage(int message, int max) {
    this.publishProgress(new String[]{mContext.getResources().getString(message), "", Integer.toString(max)});
  }

  public final void updateProgress(int progress) {
    this.publishProgress(new String[]{"", Integer.toString(progress)});
  }

  public final void updateMaximumProgress(int max) {
    this.publishProgress(new String[]{"", "", Integer.toString(max)});
  }

  public String getErrorMessage() {
    return this.errorMessage;
  }
  
  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }
  
  public boolean hasErrorMessage() {
    return (this.errorMessage!=null) && (this.errorMessage.length()>0);
  }
  
  public int getResultCode() {
    return this.resultCode;
  }
  
  public void setResultCode(int resultCode) {
    this.resultCode = resultCode;
  }

}
