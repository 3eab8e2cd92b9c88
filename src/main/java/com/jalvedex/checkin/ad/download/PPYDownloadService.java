/*
 * Starts a resumable APK download when the service receives a start intent. On slow networks it
 * first checks for storage, then reads the URL and ad details from the extras, derives a file
 * name, and places the file under the ad cache's ApkUpdates folder. It hands all of this to a
 * PPYUpdateDownloadTask together with a notification helper. Every failed step logs and calls
 * stopSelf before any download begins. The nm and dTask fields are set only when a download is
 * launched, and isDownloading records that so onDestroy knows whether there is anything to stop.
 */
package com.jalvedex.checkin.ad.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;

import com.jalvedex.Papaya;
import com.jalvedex.checkin.ad.AdCacheManager;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.SysUtils;
import com.jalvedex.view.PPYOverlayCustomDialog;

import java.io.File;

public class PPYDownloadService extends Service {

    /**
     * Analytics category and action names; the download task uses the category and the
     * alert-install action when the user answers the install dialog.
     */
    public static final String UPDATE_GA_CATEGORY="client_ggnes_update";
    public static final String UPDATE_GA_ACTION_CHECK_NETWORK="check_network_type";
    public static final String UPDATE_GA_ACTION_DOWNLOAD_IN_2G_3G="download_in_2g_3g";
    public static final String UPDATE_GA_ACTION_ALERT_INSTALL="alert_install";

    private String urlString;
    private String filePath;
    private Context context;

    private PPYUpdateNotificationManager nm;
    private PPYUpdateDownloadTask dTask;

    private boolean isDownloading = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        try
        {
            int ntype=SysUtils.getNetworkType();
            String sdstatus = Environment.getExternalStorageState();
            // network types 2 and 3 are 2G and 3G
            if(ntype==2 || ntype==3)
            {
                // On 2G or 3G, missing external storage shows an overlay dialog and ends the
                // service; on any other network type this check is skipped.
                if(!Environment.MEDIA_MOUNTED.equals(sdstatus))
                {
                    PPYOverlayCustomDialog.Builder customBuilderSD = new PPYOverlayCustomDialog.Builder(Papaya.getApplicationContext());
                    customBuilderSD.setTitle(Papaya.getString("update_nosdcard_title"));

                    customBuilderSD.setMessage(Papaya.getString("update_nosdcard_message"));

                    customBuilderSD.setIcon(Papaya.getDrawable("alert_icon_check"));

                    customBuilderSD.setPositiveButton(Papaya.getString("update_nosdcard_button_positive"), new PPYOverlayCustomDialog.OnClickListener()
                    {
                        @Override
                        public void onClick(PPYOverlayCustomDialog dlg, int which)
                        {
                            dlg.hide();
                        }
                    });

                    PPYOverlayCustomDialog sdalert=customBuilderSD.create();
                    sdalert.show();
                    stopSelf();
                    return;
                }
            }           
        }
        catch(Exception e)
        {
            LogUtils.e("PPYUpdateService check network status or sdcard status error:%s",e.toString());
            stopSelf();
            return;
        }

        Bundle extras=intent.getExtras();
        // The extras are required; with no bundle or an empty one, nothing can be downloaded, so
        // the service stops.
        if(extras == null || extras.isEmpty())
        {
            stopSelf();
            return;
        }

        try
        {
            context=getApplicationContext();
            urlString=extras.getString("urlstring");            
        }
        catch(Exception e)
        {
            LogUtils.e("PPYUpdateService get extras:%s", e.toString());
            stopSelf();
            return;
        }

        String filename;
        try
        {
            // The name is the value after the first "p=" up to the next '&', plus ".apk":
            // "...?p=game&v=2" and "...?p=game" both give "game.apk", and a URL without "p=" gives
            // "update.apk". A missing urlstring extra makes indexOf throw, which the catch turns
            // into stopSelf.
            int idx=urlString.indexOf("p=");
            if(idx==-1)
            {
                filename="update.apk";
            }
            else
            {
                int idx_and=urlString.indexOf('&', idx);
                if(idx_and==-1)
                {
                    filename=urlString.substring(idx+2)+".apk";
                }
                else
                {
                    filename=urlString.substring(idx+2, idx_and)+".apk";
                }
            }
        }
        catch(Exception e)
        {
            LogUtils.e("PPYUpdateService get update file name:%s", e.toString());
            stopSelf();
            return;
        }
        boolean download_from_ad = extras.getBoolean("download_from_ad");

        try
        {
            filePath = AdCacheManager.getInstance().getCache().getCacheDir().getAbsolutePath()+"/ApkUpdates/";
            File f=new File(filePath);
            f.mkdirs();
            // Comparing canonical paths keeps the file inside ApkUpdates: a name such as
            // "../x.apk" resolves to the parent folder, fails the prefix test and stops the
            // service. The separator is appended so that a sibling folder such as "ApkUpdatesX"
            // cannot pass the prefix test.
            if(!new File(f, filename).getCanonicalPath().startsWith(f.getCanonicalPath()+File.separator))
            {
                LogUtils.e("PPYUpdateService invalid update file name:%s", filename);
                stopSelf();
                return;
            }
            filePath+=filename;
        }
        catch(Exception e)
        {
            LogUtils.e("PPYUpdateService get cache dir:%s", e.toString());
            stopSelf();
            return;
        }

        LogUtils.d("PPYUpdateService filePath:%s", filePath);

        nm=new PPYUpdateNotificationManager(context);
        int aid = extras.getInt("aid");
        int pos = extras.getInt("position");
        String imgurl = extras.getString("img");
        dTask=new PPYUpdateDownloadTask(context, urlString, filePath, nm, download_from_ad, aid, pos, imgurl);
        // The AsyncTask runs the transfer off the main thread; isDownloading is set only after nm
        // and dTask both exist, which onDestroy relies on.
        dTask.execute(100);
        isDownloading=true;
    }

    public void onDestroy(){
        LogUtils.d("PPYUpdateService onStop");
        // Only when a task was launched: this hides the notification and sets the task's pause
        // flag, so the copy loop stops after its current chunk and onPostExecute saves the offset
        // for a later resume.
        if(isDownloading)
        {
            nm.cancelNotify();
            dTask.cancelTask();
        }
        super.onDestroy();
    }

}
