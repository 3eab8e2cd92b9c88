/*
 * Downloads a file over HTTP in the background with resume support, then offers it for
 * installation. doInBackground first asks the server for the length and reconciles it with the
 * partial file and a sidecar .cfg file that holds total and offset. It then requests the remaining
 * bytes with a Range header and appends them. onPostExecute, on the main thread, either treats the
 * download as complete and calls onFinished, or stores total and offset in the .cfg file so the
 * next run can resume. cancelTask sets a volatile flag that the copy loop polls, and the service
 * uses it to stop a running transfer.
 */
package com.jalvedex.checkin.ad.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.jalvedex.Papaya;
import com.jalvedex.analytics.GATrackWrapperBase;
import com.jalvedex.checkin.db.PPYCheckinEventDB;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.view.PPYOverlayCustomDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PPYUpdateDownloadTask extends AsyncTask<Integer, Integer, String> {

    private String urlstr;
    private Context context;

    private File file;
    // holds total and offset of an interrupted download so it can be resumed
    private File cfgfile;

    private long total;
    private long offset;
    /**
     * Decides in onFinished whether completion goes straight to the installer with an ad event
     * (true) or through a confirmation dialog (false).
     */
    private boolean download_from_checkin_ad = true;

    private PPYUpdateNotificationManager nm;
    private int pos;
    private int aid;
    private String imgurl;


    /**
     * Volatile because cancelTask is called from another thread while the copy loop in
     * doInBackground reads the flag on the worker thread.
     */
    private volatile boolean ispause; 

    public PPYUpdateDownloadTask(Context context, String urlstr, String filePath,
            PPYUpdateNotificationManager notificationManager,
            boolean download_from_ad, int aid,  int position, String imgurl ) {
        this.context=context;
        this.urlstr=urlstr;
        this.file=new File(filePath);
        this.cfgfile=new File(filePath+".cfg");
        this.nm=notificationManager;
        this.total=0;
        this.offset=0;
        this.download_from_checkin_ad = download_from_ad;
        this.pos = position;
        this.aid = aid;
        this.imgurl = imgurl;
    }
    private void openFile() {
        try
        {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            // FLAG_ACTIVITY_NEW_TASK is required because the context is not an Activity; the
            // package-archive type asks the system for a package installer. Failures, such as
            // having no handler, are only logged.
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");            
            context.startActivity(intent);
        }catch(Exception e)
        {
            LogUtils.e("Update Service failed to open file:%s", e.toString());
        }
    }

    /**
     * Little-endian: the lowest byte goes to index 0, so 0x01020304 becomes {04, 03, 02, 01}.
     */
    public static byte[] intToByte(int i) 
    {
        byte[] bt = new byte[4];
        bt[0] = (byte)(0xff & i);
        bt[1] = (byte)((0xff00 & i) >> 8);
        bt[2] = (byte)((0xff0000 & i) >> 16);
        bt[3] = (byte)((0xff000000 & i) >> 24);
        return bt;
    }


    /**
     * Same little-endian layout over 8 bytes; this is the encoding used for the total and offset
     * in the .cfg file.
     */
    public static byte[] longToByte(long i)
    {
        byte[] bt = new byte[8];
        bt[0] = (byte)(0xff & i);
        bt[1] = (byte)((0xff00 & i) >> 8);
        bt[2] = (byte)((0xff0000 & i) >> 16);
        bt[3] = (byte)((0xff000000 & i) >> 24);
        bt[4] = (byte)((0xff00000000L & i) >> 32);
        bt[5] = (byte)((0xff0000000000L & i) >> 40);
        bt[6] = (byte)((0xff000000000000L & i) >> 48);
        bt[7] = (byte)((0xff00000000000000L & i) >> 56);
        return bt;
    }

    /**
     * Inverse of longToByte. Each byte is masked with 0xffL first so that a negative byte does not
     * sign-extend into the higher bits. Expects at least 8 bytes.
     */
    public static long bytesToLong(byte[] bytes)
    {
        long num = 0;
        num |= (bytes[0] & 0xffL);
        num |= ((bytes[1] & 0xffL) << 8);
        num |= ((bytes[2] & 0xffL) << 16);
        num |= ((bytes[3] & 0xffL) << 24);
        num |= ((bytes[4] & 0xffL) << 32);
        num |= ((bytes[5] & 0xffL) << 40);
        num |= ((bytes[6] & 0xffL) << 48);
        num |= ((bytes[7] & 0xffL) << 56);
        return num;
    }

    /**
     * Inverse of intToByte; the mask after each shift drops the sign extension of negative bytes.
     */
    public static int bytesToInt(byte[] bytes) {
        int num = bytes[0] & 0xFF;
        num |= ((bytes[1] << 8) & 0xFF00);
        num |= ((bytes[2] << 16) & 0xFF0000);
        num |= ((bytes[3] << 24) & 0xFF000000);
        return num;
    }
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Integer ... size) {

        HttpURLConnection httpConnection;
        try
        {
            URL url = new URL(urlstr);
            httpConnection = (HttpURLConnection)url.openConnection();
            httpConnection.connect();
            LogUtils.i("getResponseCode : %d",httpConnection.getResponseCode());
            if(httpConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LogUtils.e("Update Service response code:%d  url:%s", httpConnection.getResponseCode(), urlstr);
                httpConnection.disconnect();
                return null;
            }
            // getContentLength returns -1 when the server sends no length.
            int length= httpConnection.getContentLength();
            httpConnection.disconnect();
            try
            {
                // Both files present: the download resumes only if the saved total matches the
                // server length and the file size equals the saved offset. Example: the .cfg holds
                // total 2000000 and offset 600000, the server reports 2000000 and the file has
                // 600000 bytes, so the next request asks for bytes=600000-. Any mismatch empties
                // the file and starts again from 0.
                if(file.exists() && cfgfile.exists()) {

                    FileInputStream fis=new FileInputStream(cfgfile);
                    byte[] buf=new byte[8];
                    fis.read(buf, 0, 8);
                    total=bytesToLong(buf);
                    fis.read(buf, 0, 8);
                    offset=bytesToLong(buf);
                    fis.close();
                    if(total!=length)
                    {
                        file.delete();
                        file.createNewFile();
                        total=length;
                        offset=0;
                    }
                    else
                    {
                        FileInputStream fis1=new FileInputStream(file);
                        int offset_f=fis1.available();
                        fis1.close();
                        if(offset_f != offset)
                        {
                            offset=0;
                            file.delete();
                            file.createNewFile();
                            total=length;
                        }
                    }
                } else if(file.exists() && !cfgfile.exists()) {
                    FileInputStream fis=new FileInputStream(file);
                    int size_f=fis.available();
                    fis.close();

                    if(size_f == length)
                    {
                        total=length;
                        offset=length;
                        return null;
                    }
                    else
                    {
                        file.delete();
                        file.createNewFile();
                        offset=0;
                        total=length;
                    }
                }
                else{
                    if(file.exists()) {
                        file.delete();
                    }
                    if(cfgfile.exists()) {
                        cfgfile.delete();
                    }
                    file.createNewFile();
                    cfgfile.createNewFile();
                    total=length;
                    offset=0;
                }
            }
            catch(Exception e)
            {
                LogUtils.e("PPYUpdateDownloadTask file init : %s", e.toString());
                return null;
            }
        }
        catch(Exception e)
        {
            LogUtils.e("PPYUpdateDownloadTask http connection : %s", e.toString());
            return null;
        }
        LogUtils.d("Update Service downloading total:%d offset:%d", total, offset);
        try
        {
            URL url = new URL(urlstr);
            httpConnection = (HttpURLConnection)url.openConnection();
            // resume from the bytes already on disk
            String sProperty = "bytes=" + offset + "-";
            httpConnection.setRequestProperty("RANGE", sProperty);
            httpConnection.connect();

            int statuscode= httpConnection.getResponseCode();
            LogUtils.i("status code : %d", statuscode);            
            LogUtils.i("offset:%d\ttotal:%d", offset, total);
            // 206 means the server honoured the range. A plain 200 is accepted only when offset is
            // 0, because it carries the whole body, and appending it to a partial file would
            // duplicate the start.
            if(statuscode== HttpURLConnection.HTTP_PARTIAL || (statuscode== HttpURLConnection.HTTP_OK && offset==0))
            {
                InputStream httpis=httpConnection.getInputStream();
                // Append mode keeps the bytes already on disk, so the file holds offset bytes as
                // the loop advances.
                FileOutputStream fos=new FileOutputStream(file, true);
                int numread;
                byte[] buf=new byte[1024*10];
                while((numread=httpis.read(buf))>0)
                {
                    offset+=numread;
                    fos.write(buf, 0, numread);
                    fos.flush();
                    // Percent of total: 500000 of 2000000 gives 25, and an unknown (-1) or zero
                    // length reports 0. The product is computed as a long before the cast, so
                    // large files do not overflow int.
                    publishProgress(total > 0 ? (int)(offset*100/total) : 0);
                    // Checked after each chunk is written and counted, so a pause leaves offset
                    // equal to the file size, which is what the resume check at the top compares.
                    if(ispause)
                    {
                        break;
                    }
                }
                // with no content length the end of the stream gives the size
                if(total < 0 && numread < 0)
                {
                    total=offset;
                }
                httpConnection.disconnect();
                fos.close();
                httpis.close();
            }
            else
            {
                // Any other status with a non-zero offset leaves total and offset unchanged, so
                // onPostExecute saves them and a later run retries.
                LogUtils.e("PPYUpdateDownloadTask service doesn't support redownload");
                httpConnection.disconnect();
            }
        }
        catch(Exception e)
        {
            // Errors during the copy keep the bytes already counted in offset, so onPostExecute
            // can still save a resume point.
            LogUtils.e("PPYUpdateDownloadTask downloading : %s", e.toString());
        }
        return null;
    }

    protected void onProgressUpdate(Integer ... progress) {
        // Runs on the main thread with the percentage from publishProgress.
        nm.updateNotify(progress[0]);
        super.onProgressUpdate(progress);
    }

    protected void onPostExecute(String result) {
        LogUtils.d("Update Service onPostExecute total:%d offset:%d", total, offset);
        nm.cancelNotify();
        // total stays 0 when the first request failed, when the length was 0, or when file setup
        // threw.
        if(total==0){
            LogUtils.d("Update Service got no package size, the part and its config stay as they are");
        }else if(offset==total){
            LogUtils.d("Update Service APK has downloaded");
            try
            {
                if(file.exists())
                {
                    onFinished();
                }
            }
            catch(Exception e)
            {
                LogUtils.e("Update Service error on finished:%s", e.toString());
            }
            if(cfgfile.exists())
            {
                cfgfile.delete();
            }
        }else{
            // Interrupted or failed transfer: the .cfg is rewritten as two 8-byte little-endian
            // values, total then offset, which is the order doInBackground reads them back.
            try
            {
                LogUtils.d("Update Service ready to write to config file total:%d offset:%d", total, offset);
                FileOutputStream fos=new FileOutputStream(cfgfile);
                fos.write(longToByte(total), 0, 8);
                fos.write(longToByte(offset), 0, 8);
                fos.flush();
                fos.close();
            }
            catch(Exception e)
            {
                LogUtils.e("Update Service failed to write config file : %s", e.toString());
            }
        }
        super.onPostExecute(result);
    }
    public void cancelTask()
    {
        // Only sets the flag. The task stops at the next chunk and still runs onPostExecute, so
        // its progress is saved.
        ispause=true;
    }

    private void onFinished() {
        // Non-ad downloads ask the user first and record "install" or "cancel" under the
        // alert-install action; only "install" opens the installer.
        if (!this.download_from_checkin_ad) {
            PPYOverlayCustomDialog.Builder customBuilder = new PPYOverlayCustomDialog.Builder(context);
            customBuilder.setTitle(Papaya.getString("update_title"));

            customBuilder.setMessage(Papaya.getString("update_message"));

            customBuilder.setIcon(Papaya.getDrawable("alert_icon_check"));

            customBuilder.setNegativeButton(Papaya.getString("update_button_negative"), new PPYOverlayCustomDialog.OnClickListener()
            {
                @Override
                public void onClick(PPYOverlayCustomDialog dlg, int which)
                {
                    dlg.hide();
                    GATrackWrapperBase.trackEvent(PPYDownloadService.UPDATE_GA_CATEGORY, PPYDownloadService.UPDATE_GA_ACTION_ALERT_INSTALL, "cancel", 1);
                }
            })
            .setPositiveButton(Papaya.getString("update_button_positive"), new PPYOverlayCustomDialog.OnClickListener()
            {
                @Override
                public void onClick(PPYOverlayCustomDialog dlg, int which)
                {
                    dlg.hide();

                    GATrackWrapperBase.trackEvent(PPYDownloadService.UPDATE_GA_CATEGORY, PPYDownloadService.UPDATE_GA_ACTION_ALERT_INSTALL, "install", 1);

                    openFile();
                }
            });

            PPYOverlayCustomDialog alert=customBuilder.create();
            alert.show();
        } else {
            // Ad downloads record a download-done event with the ad id, position, URL and image
            // URL, then open the installer without asking.
            PPYCheckinEventDB.getDBInstance().trackFloatingAdEvent(
                    "checkin_ad_download_done",
                    aid,
                    pos,
                    urlstr,
                    imgurl
                    );
            openFile();
        }
    }

}
