/*
 * Drives a single screen that shows a non-cancelable loading dialog, plays two sounds, shares the
 * app, copies a song to Downloads and runs ads while the device is online. Three single-thread
 * timers post their work to the UI thread. One watches connectivity each second and opens the
 * no-connection dialog. One reloads the interstitial every 35 seconds. One checks each second
 * whether an interstitial is ready, then removes the loading dialog and shows the ad. The flags
 * mostrar and salir are shared with these timers. onStop shuts down the two ad timers and onResume
 * recreates them, while onDestroy stops the connectivity watcher and releases the sound pools.
 */
package com.syrevia.plantilla;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity {
    /**
     * Loaded by the reload timer, by cargarAnuncio and by the download dialog's button, and shown
     * only by the polling timer in mostrarAnuncio.
     */
    private InterstitialAd mInterstitialAd;
    private AdView mAdView;
    /**
     * scheduler1 reloads ads, scheduler2 polls to show them and scheduler3 watches connectivity;
     * onStop stops only the first two, and onDestroy stops the third.
     */
    private ScheduledExecutorService scheduler1, scheduler2, scheduler3;
    /**
     * mostrar gates ad loading and showing while the activity is visible; salir lets the
     * no-connection dialog open only once.
     */
    private boolean mostrar = true, salir = true;
    /**
     * Window in milliseconds within which a second back press exits.
     */
    private static final int INTERVALO = 2000;
    /**
     * Starts at 0, so the first back press always falls outside the window and only shows the
     * toast.
     */
    private long tiempoPrimerClick;
    SoundPool sp, sp2;
    /**
     * Holds the sample id returned by the last load call in onCreate, since the second assignment
     * replaces the first.
     */
    int carga;
    CargaActivity pantallaCarga;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The loading dialog stays up until the polling timer finds a loaded interstitial while
        // online and dismisses it.
        pantallaCarga = new CargaActivity(MainActivity.this);
        // Started before the offline check, so a connection lost later in the activity's life also
        // raises the dialog.
        CompruebaConexion();
        mInterstitialAd = new InterstitialAd(this);
        // The ad unit id is set here, before any loadAd call below or in the timers.
        mInterstitialAd.setAdUnitId(getString(R.string.intersticial_id));

        if (!conexion()) {
            crearDialogo();
            // Clearing salir here keeps the watcher's first tick from stacking a second copy of
            // the dialog.
            salir = false;
        } else {
            // The banner loads once; cargarAnuncio starts the show poll and tiempoAnuncio starts
            // the reload timer.
            mAdView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            cargarAnuncio();
            tiempoAnuncio();
        }

        // Each pool allows up to 8 streams at once on the music stream.
        sp = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
        sp2 = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
        // Makes the volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        carga = sp.load(this, R.raw.song, 1);
        carga = sp2.load(this, R.raw.song2, 1);
    }

    /**
     * Ticks first at 35 s and then every 35 s after, for example at 35, 70 and 105 s; a tick loads
     * only while mostrar is set.
     */
    public void tiempoAnuncio() {
        scheduler1 = Executors.newSingleThreadScheduledExecutor();
        scheduler1.scheduleAtFixedRate(new Runnable() {
            public void run() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mostrar) {
                            mInterstitialAd.loadAd(new AdRequest.Builder().build());
                        }
                    }
                });
            }
        }, 35, 35, TimeUnit.SECONDS);
    }

    /**
     * When offline, neither the first load nor the show poll starts here.
     */
    public void cargarAnuncio() {
        if (conexion()) {
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
            mostrarAnuncio();
        }
    }

    /**
     * Polls every second from 1 s; an ad is shown only when it is loaded, the activity is visible
     * and the device is online.
     */
    public void mostrarAnuncio() {
        scheduler2 = Executors.newSingleThreadScheduledExecutor();
        scheduler2.scheduleAtFixedRate(new Runnable() {
            public void run() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mInterstitialAd.isLoaded()) {
                            if (mostrar) {
                                if (conexion()) {
                                    // The loading dialog is dismissed at the first ad shown, and
                                    // this check skips it after that.
                                    if (pantallaCarga.getDialogo().isShowing()) {
                                        pantallaCarga.Ocultar(pantallaCarga.getDialogo());
                                    }
                                    mInterstitialAd.show();
                                }
                            }
                        }
                    }
                });
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    /**
     * Once the dialog has opened, salir stays false, so later connection losses in this instance
     * open no further dialog.
     */
    public void CompruebaConexion() {
        scheduler3 = Executors.newSingleThreadScheduledExecutor();
        scheduler3.scheduleAtFixedRate(new Runnable() {
            public void run() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!conexion()) {
                            if (salir) {
                                crearDialogo();
                                salir = false;
                            }
                        }
                    }
                });
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    public void reproducir1(View view) {
        // Full left and right volume, priority 0, no loop, normal playback rate.
        sp.play(carga, 1, 1, 0, 0, 1);
    }

    public void reproducir2(View view) {
        sp2.play(carga, 1, 1, 0, 0, 1);
    }

    public void compartirApp(View view) {
        // The shared text is the store address followed by the app id resource; the chooser lets
        // the user pick the target app.
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT,
                "https://play.google.com/store/apps/details?id=" + getString(R.string.idApp));
        startActivity(Intent.createChooser(intent, "Share with"));
    }

    // Copia la canción a la carpeta DESCARGAS, de donde se puede borrar después.
    public void descargarCancion(View view) {
        try {
            // Until it is granted, permission is requested with code 1. The copy does not happen
            // on this tap; a later tap performs it.
            if (ContextCompat.checkSelfPermission(MainActivity.this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            } else {
                // The file name comes from a string resource plus ".mp3".
                String nombreArchi = getString(R.string.nombreCancion) + ".mp3";
                File archivo = new File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                        nombreArchi);
                // An existing file skips the copy, so after a successful copy a later tap does
                // nothing and shows no dialog.
                if (!archivo.exists()) {
                    // Try-with-resources closes both streams even when reading or writing fails.
                    try (InputStream inputStream = getResources().openRawResource(R.raw.song);
                         OutputStream output = new FileOutputStream(archivo)) {
                        byte[] buffer = new byte[1024];
                        int length;
                        // Only length bytes are written each pass, so the last partial chunk adds
                        // nothing extra; a 2500-byte song is written as 1024, 1024 and 452 bytes.
                        while ((length = inputStream.read(buffer, 0, buffer.length)) != -1) {
                            output.write(buffer, 0, length);
                        }
                        // Shown only once the whole song is written; a failed copy is only logged.
                        crearDialogoDescarga();
                    } catch (FileNotFoundException e) {
                        Log.i("Test", "Setup::copyResources - " + e.getMessage());
                    } catch (IOException e) {
                        Log.i("Test", "Setup::copyResources - " + e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            // Any other exception is printed to standard error and the tap has no other effect.
            System.err.println(e);
        }
    }

    public boolean conexion() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Los dispositivos sin red móvil o sin wifi devuelven null
        NetworkInfo movil = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Only mobile and wifi are checked, so a device connected only by another network type
        // counts as offline.
        return (movil != null && movil.getState() == NetworkInfo.State.CONNECTED)
                || (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED);
    }

    /**
     * Each call builds a new dialog that back and outside taps cannot close; the positive button
     * relaunches through reset and the negative one finishes the activity.
     */
    public void crearDialogo() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.eConexion1)
                .setMessage(R.string.eConexion2)
                .setIcon(R.drawable.icon)
                .setCancelable(false)
                .setPositiveButton(R.string.eConexion3,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface di, int i) {
                                reset();
                            }
                        })
                .setNegativeButton(R.string.eConexion4,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface di, int i) {
                                MainActivity.this.finish();
                            }
                        });
        AlertDialog alerta = alert.create();
        alerta.show();
    }

    public void reset() {
        // Uses the package's launch intent with CLEAR_TOP to start the app's entry screen again.
        Intent mStartActivity = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mStartActivity);
    }

    public void crearDialogoDescarga() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.descarga1)
                .setMessage(R.string.descarga2)
                .setCancelable(false)
                .setIcon(R.drawable.icon)
                .setPositiveButton(R.string.descarga3,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface di, int i) {
                                // The polling timer, if it is running, shows this ad once it has
                                // loaded.
                                mInterstitialAd.loadAd(new AdRequest.Builder().build());
                            }
                        });
        AlertDialog alerta = alert.create();
        alerta.show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The ad timers are shut down here and onResume starts new ones; clearing mostrar keeps a
        // task they already posted from loading or showing ads.
        mostrar = false;
        // These null checks are needed because the ad timers are created only when the device was
        // online at creation or after an earlier resume.
        if (scheduler1 != null) {
            scheduler1.shutdownNow();
        }
        if (scheduler2 != null) {
            scheduler2.shutdownNow();
        }
        // autoPause pauses the active streams of each pool; onResume does not resume them.
        sp.autoPause();
        sp2.autoPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mostrar = false;
        // scheduler3 is always created in onCreate, so it needs no null check here.
        scheduler3.shutdownNow();
        sp.autoPause();
        sp2.autoPause();
        // After release the pools must not be played again.
        sp.release();
        sp2.release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mostrar is false only after onStop or an exiting back press, so the first resume after
        // onCreate restarts nothing; after a stop both ad timers are recreated even when offline.
        if (!mostrar) {
            tiempoAnuncio();
            mostrarAnuncio();
            mostrar = true;
        }
    }

    @Override
    public void onBackPressed() {
        // With a first press recorded at 10000 ms, a press at 11500 exits because 12000 > 11500,
        // while a press at 12500 shows the toast again and restarts the window.
        if (tiempoPrimerClick + INTERVALO > System.currentTimeMillis()) {
            mostrar = false;
            super.onBackPressed();
            finish();
            finish();
            onStop();
            return;
        } else {
            Toast.makeText(this, "Press again to exit", Toast.LENGTH_SHORT).show();
        }
        // Reached only after the toast, so each press outside the window becomes the new first
        // click.
        tiempoPrimerClick = System.currentTimeMillis();
    }

    public void moreApps(View view) {
        // Opens the developer page in whichever app handles a VIEW intent for this address.
        Uri uri = Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDeveloper");
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
