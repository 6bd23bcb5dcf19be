/*
 * Shows an HTML page bundled in assets inside a WebView and puts its title in the action bar.
 * Title and page name are read under keys IHTL and IHPG, from the saved state when there is one,
 * otherwise from the fragment arguments, and are saved again in onSaveInstanceState so they
 * survive recreation. If either value is empty, onViewCreated loads nothing and leaves the action
 * bar alone.
 */
package com.jalnorel.struiknature.ui.html;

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

import com.jalnorel.struiknature.R;
import com.jalnorel.struiknature.utils.CustomWebViewClient;

public class HtmlFragment extends Fragment {

    private static String TAG = "HtmlFragment";

    private String title;
    private String page;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = savedInstanceState;
        if (bundle == null) {
            bundle = this.getArguments();
        }

        if (bundle != null) {
            title = bundle.getString("IHTL");
            page = bundle.getString("IHPG");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("IHTL", title);
        outState.putString("IHPG", page);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_html, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(page))
            return;

        WebView webview = getView().findViewById(R.id.web);
        webview.setWebViewClient(new CustomWebViewClient(getActivity()));
        webview.getSettings().setBuiltInZoomControls(true);
        // Pages get zoom controls but run without JavaScript.
        webview.getSettings().setJavaScriptEnabled(false);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(title);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setSubtitle(null);

        final String url = String.format("file:///android_asset/%s", page);
        webview.loadUrl(url);
    }
}
