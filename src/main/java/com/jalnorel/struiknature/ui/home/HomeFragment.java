/*
 * Home screen that scans barcodes with the camera and opens the species screen for a known code.
 * onCreateView calls initScanner, which stops early unless MainActivity.allPermissionsGranted is
 * true; otherwise it builds a CodeScanner, loads every BarcodeID from Master into barcodeCache and
 * starts the preview. The public no-argument initScanner lets callers run the same setup once the
 * view exists. Each decoded result is checked on the UI thread, and processingBarcode makes later
 * results wait until the current one is rejected or handled. onResume and onPause start the
 * preview and release the camera.
 */
package com.jalnorel.struiknature.ui.home;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.jalnorel.struiknature.MainActivity;
import com.jalnorel.struiknature.R;
import com.jalnorel.struiknature.utils.CustomWebViewClient;
import com.jalnorel.struiknature.utils.DataUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HomeFragment extends Fragment {

    private static String TAG = "HomeFragment";

    /**
     * Null when permissions were missing at setup, so the lifecycle calls check it.
     */
    private CodeScanner mCodeScanner;

    /**
     * Reset to false at each initScanner and on every rejected code.
     */
    private boolean processingBarcode;
    private List<String> barcodeCache;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        if(mCodeScanner != null) {
            mCodeScanner.startPreview();
        }
    }

    @Override
    public void onPause() {
        if(mCodeScanner != null) {
            mCodeScanner.releaseResources();
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        initScanner(view);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MainActivity.allPermissionsGranted((AppCompatActivity)getActivity());
    }

    public void initScanner() {
        if(getActivity() != null && getView() != null)
            initScanner(getView());
    }

    public void initScanner(View view) {
        try {
            processingBarcode = false;

            if(getActivity() == null)
                return;

            if (!MainActivity.allPermissionsGranted((AppCompatActivity)getActivity()))
                return;

            CodeScannerView scannerView = view.findViewById(R.id.scanner_view);
            mCodeScanner = new CodeScanner(getActivity() , scannerView);

            // The result is handed to the UI thread, where the flag and the cache are read and
            // set.
            mCodeScanner.setDecodeCallback(result -> {
                if(getActivity() == null)
                    return;

                // ignore if already in the process of handling another barcode scan
                if(processingBarcode)
                    return;

                getActivity().runOnUiThread(() -> {
                    processingBarcode = true;

                    String barcode = result.getText();
                    if(barcode == null || TextUtils.isEmpty(barcode)) {
                        processingBarcode = false;
                        return;
                    }

                    // Only five-character codes pass: "12345" goes on, "1234" is dropped.
                    if(barcode.length() != 5) {
                        processingBarcode = false;
                        return;
                    }

                    // The cache is filled before startPreview, so results are checked against
                    // every code loaded from Master.
                    if(!barcodeCache.contains(barcode)) {
                        processingBarcode = false;
                        return;
                    }

                    // The flag stays true after navigating, so further scans are ignored until
                    // initScanner runs again.
                    loadSpecies(barcode);
                });
            });

            WebView advert = view.findViewById(R.id.advert);
            if(advert != null) {
                advert.setWebViewClient(new CustomWebViewClient(getActivity()));
                advert.getSettings().setUseWideViewPort(false);
                advert.getSettings().setJavaScriptEnabled(true);
                // Loads a remote page with JavaScript into the advert view, when the layout has
                // one.
                advert.loadUrl("https://www.app-publisher.example/androidads.html");
            }

            initialiseBarcodeCache();
            mCodeScanner.startPreview();

        } catch(Exception e) {
            // Any failure is only printed; the scanner may be left partly set up.
            e.printStackTrace();
        }
    }

    private void initialiseBarcodeCache() {
        barcodeCache = new ArrayList<>();
        try {
            SQLiteDatabase db = DataUtils.getGlobalDatabaseHelper(getActivity()).getDatabase();
            Cursor cursor = db.rawQuery(String.format(Locale.ENGLISH, "SELECT BarcodeID FROM [Master];"), null);

            if(cursor != null) {
                while (cursor.moveToNext()) {
                    // An empty Master table leaves the cache empty, so every scan is rejected.
                    barcodeCache.add(cursor.getString(0));
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadSpecies(String barcode) {
        Bundle bundle = new Bundle();
        // The scanned code travels to nav_species under the key "ISBC".
        bundle.putString("ISBC", barcode);

        Navigation.findNavController(getActivity(), R.id.nav_host_fragment).navigate(R.id.nav_species, bundle);
    }
}
