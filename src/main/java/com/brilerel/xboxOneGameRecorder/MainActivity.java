/*
 * Hosts the app's fragments behind a custom left-hand menu of five buttons and gives those
 * fragments one shared XboxController and an auto-connect flag through XboxAPI. onCreate sets up
 * preferences, the rate dialog and the NavController, then starts interstitial ad loading unless
 * the device is ads-free, and finally wires the menu. Every destination change restyles the menu
 * so the matching button looks pressed, and it may show an interstitial ad. A WiFi receiver,
 * registered from onStart to onStop, disconnects the controller when WiFi is switched off.
 */
package com.brilerel.xboxOneGameRecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.snackbar.Snackbar;
import com.brilerel.xboxOneGameRecorder.common.Utils;
import com.brilerel.xboxOneGameRecorder.remote.XboxController;
import com.brilerel.xboxOneGameRecorder.service.RateAppService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * Fragments reach this activity's shared state through the XboxAPI methods at the end of the
 * class.
 */
public class MainActivity extends AppCompatActivity implements XboxAPI {
    public static final String TAG = "tag";  // TAG for logging
    private NavController navController;
    private Context context;
    private LinearLayout btnHome;
    private LinearLayout btnRemote;
    private LinearLayout btnConnect;
    private LinearLayout btnSettings;
    private LinearLayout btnHelp;
    private TextView btnHomeText;
    private TextView btnRemoteText;
    private TextView btnConnectText;
    private TextView btnSettingsText;
    private TextView btnHelpText;
    private ImageView btnHomeIc;
    private ImageView btnRemoteIc;
    private ImageView btnConnectIc;
    private ImageView btnSettingsIc;
    private ImageView btnHelpIc;
    private SharedPreferences sharedpref;
    /**
     * One controller instance lives for the whole activity. It is returned by getXboxController
     * and also checked by the WiFi receiver.
     */
    private XboxController xboxController = new XboxController();  // xbox controller object
    /**
     * Nothing in this class reads this flag; it is only stored and returned through the XboxAPI
     * accessors.
     */
    private boolean isTriedAutoConnect = false;  // Whether auto connect was already tried
    /**
     * Static, so every instance of the activity draws from the same generator.
     */
    private static Random random = new Random();  // Will be used to show ads randomly
    /**
     * Holds the navNum value at which the last interstitial was shown. Together with navNum it
     * keeps ads at least two counted navigations apart.
     */
    private int showedInterstitialOnNavNum = 0;
    /**
     * Counts destination changes, but only those for which Utils.canShowAds returned true.
     */
    private int navNum = 0;
    private boolean adsFree;
    private String _interstitialAdId;
    /**
     * Null until a load succeeds, and set back to null after a failed load, a failed show or a
     * shown ad. A loaded ad is therefore used at most once.
     */
    private InterstitialAd _interstitialAd;
    private View rootView;
    /**
     * These three sets let setButtonPressed reset every menu button before it styles the chosen
     * one.
     */
    private Set<LinearLayout> buttonsLayouts;
    private Set<TextView> buttonsText;
    private Set<ImageView> buttonsIc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Hide the title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Android requires the requestWindowFeature call above to come before setContentView.
        // Window features cannot be requested once content has been added.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Gives the WiFi receiver a view to anchor its Snackbar to, because the receiver has no
        // view of its own.
        rootView = getWindow().getDecorView().getRootView();
        // This is the same preferences file that MainApplication opens, so the usage count and
        // ads-free flag are shared.
        sharedpref = getSharedPreferences("xboxAppSettings", Context.MODE_PRIVATE);
        context = this;

        RateAppService.showRateDialogIfNeeded(this);

        // Initialize and configure buttons navigation
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_home, R.id.navigation_settings, R.id.navigation_help, R.id.navigation_connect, R.id.navigation_remote).build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) getWindow().setNavigationBarColor(getResources().getColor(R.color.black));

        // The nav_host_fragment only exists after setContentView, so this lookup must stay below
        // it.
        navController = Navigation.findNavController(this, R.id.nav_host_fragment);

        // adsFree must be set before configInterstitialAd, which returns early when it is true.
        // configLeftAppNavigation needs navController, because it attaches a listener to it.
        adsFree = Utils.getAdsFreeDevice(sharedpref);
        configInterstitialAd();
        configLeftAppNavigation();
    }

    private void configInterstitialAd() {
        if (adsFree) return;
        _interstitialAdId = getResources().getString(R.string.interstitial_id);
        loadInterstitialAd();
    }

    /**
     * Loading is asynchronous, so _interstitialAd stays null until onAdLoaded runs. Any earlier
     * show attempt sees null and starts another load.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, _interstitialAdId, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                _interstitialAd = interstitialAd;
                // The full-screen callback is attached to each newly loaded ad, because every load
                // returns a new object.
                setInterstitialCallback();
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                _interstitialAd = null;
            }
        });
    }

    private void setInterstitialCallback() {
        _interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            // After the user closes an ad, the next one is loaded right away so a later navigation
            // can show it.
            @Override
            public void onAdDismissedFullScreenContent() {
                // called when fullscreen content is dismissed.
                loadInterstitialAd();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // A failed show does not reload here. The next showMenuInterstitialAd call finds
                // null and starts the load.
                _interstitialAd = null;
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // The ad is cleared as soon as it appears so it is never shown twice. Its
                // replacement loads on dismissal.
                _interstitialAd = null;
            }
        });
    }

    /**
     * Works on the values passed in rather than the fields, and returns true only when it called
     * show. randNum ranges from 1 to 10, so randNum>=2 holds 9 times in 10. The navNum condition
     * makes, for example, an ad at count 3 block ads until count 5. With
     * showedInterstitialOnNavNum starting at 0, the earliest ad comes at count 2. In every other
     * non-ads-free case a new load starts, and when it finishes it replaces _interstitialAd.
     */
    public boolean showMenuInterstitialAd(InterstitialAd interstitialAd, boolean adsFree, int navNum, int showedInterstitialOnNavNum) {
        if (!adsFree){
            int randNum = random.nextInt(10)+1;
            if (interstitialAd!=null) {  // make sure we have an ad to show
                if (randNum>=2 && navNum>=showedInterstitialOnNavNum+2){  // probability of 90%, and that at least one nav passed
                    interstitialAd.show(this);
                    return true;
                }
                else{  // ad not shown now, load a new one
                    loadInterstitialAd();
                    return false;
                }
            }
            // No ad is loaded yet, so a load is requested in the hope that a later navigation can
            // show one.
            loadInterstitialAd();
        }

        return false;
    }

    /**
     * fetchLayouts must run first, because the sets below are built from the fields it fills.
     */
    private void configLeftAppNavigation() {
        fetchLayouts();
        LinearLayout left_nav_view = findViewById(R.id.left_nav_view);
        LinearLayout fragment_content = findViewById(R.id.fragment_content);

        // These three sets will help to change buttons colors
        buttonsLayouts = new HashSet<>(Arrays.asList(btnHome, btnRemote, btnConnect, btnSettings, btnHelp));
        // HashSet order does not matter, since each member of a set gets the same reset style.
        buttonsText = new HashSet<>(Arrays.asList(btnHomeText, btnRemoteText, btnConnectText, btnSettingsText, btnHelpText));
        buttonsIc = new HashSet<>(Arrays.asList(btnHomeIc, btnRemoteIc, btnConnectIc, btnSettingsIc, btnHelpIc));

        // On navigation destination changed, change buttons colors
        navController.addOnDestinationChangedListener(new NavController.OnDestinationChangedListener() {
            @Override
            public void onDestinationChanged(@NonNull NavController controller, @NonNull NavDestination destination, @Nullable Bundle arguments) {
                // Vibrate on navigation
                Utils.vibrate((Vibrator) getSystemService(VIBRATOR_SERVICE), sharedpref, false);

                // navNum only moves forward when ads are allowed, so the two-navigation gap counts
                // only eligible navigations.
                if (Utils.canShowAds(sharedpref, adsFree)){
                    navNum++;
                    if (showMenuInterstitialAd(_interstitialAd, adsFree, navNum, showedInterstitialOnNavNum)){
                        // Records this count so that the next ad waits at least two more
                        // navigations.
                        showedInterstitialOnNavNum = navNum;
                    }
                }

                // Show the left navigation
                changeLeftNavVisibility(left_nav_view, fragment_content, View.VISIBLE, 0, 1.75f);

                // Set this button pressed, and all other buttons not pressed
                switch(destination.getId()){
                    // The contact screen lights the Help button and saved videos lights Home. A
                    // destination without a case here leaves the menu styling as it was.
                    case R.id.navigation_connect:
                        setButtonPressed(btnConnectText, btnConnect, btnConnectIc);
                        break;
                    case R.id.navigation_help:
                    case R.id.navigation_contact:
                        setButtonPressed(btnHelpText, btnHelp, btnHelpIc);
                        break;
                    case R.id.navigation_home:
                        setButtonPressed(btnHomeText, btnHome, btnHomeIc);
                        break;
                    case R.id.navigation_remote:
                        setButtonPressed(btnRemoteText, btnRemote, btnRemoteIc);
                        break;
                    case R.id.navigation_settings:
                        setButtonPressed(btnSettingsText, btnSettings, btnSettingsIc);
                        break;
                    case R.id.navigation_saved_videos:
                        setButtonPressed(btnHomeText, btnHome, btnHomeIc);
                        break;
                }
            }
        });

        configClickListeners();
    }

    // Change left navigation visibility and weight according inputs
    private void changeLeftNavVisibility(LinearLayout left_nav_view, LinearLayout fragment_content, int visibility, int width, float weight) {
        left_nav_view.setVisibility(visibility);
        // A width of 0 with a weight lets the LinearLayout share space by weight. The listener
        // passes 1.75 for the content area beside the visible menu.
        fragment_content.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, weight));
    }

    private void configClickListeners(){
        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Home, Settings and Help navigate without any check. Only Remote and Connect look
                // at the controller state.
                navController.navigate(R.id.navigation_home);
            }
        });

        btnRemote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The remote screen needs a live connection. Without one, the user sees a Snackbar
                // and is sent to the connect screen.
                if (getXboxController().isConnected()) {
                    navController.navigate(R.id.navigation_remote);
                } else {
                    Snackbar.make(v, "Please connect first", Snackbar.LENGTH_LONG).setAction("No action", null).show();
                    navController.navigate(R.id.navigation_connect);
                }
            }
        });

        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the controller is already connected, the Connect button leads to the remote
                // screen instead. It skips navigate when remote is already current, so no
                // duplicate entry is pushed.
                if (getXboxController().isConnected()) {
                    Snackbar.make(v, "Controller already connected!", Snackbar.LENGTH_LONG).setAction("No action", null).show();
                    NavDestination nav_des = navController.getCurrentDestination();
                    // getCurrentDestination can return null. In that case no navigation happens.
                    if (nav_des != null) {
                        if (nav_des.getId() != R.id.navigation_remote) {
                            navController.navigate(R.id.navigation_remote);
                        }
                    }

                } else {
                    navController.navigate(R.id.navigation_connect);
                }
            }
        });


        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navController.navigate(R.id.navigation_settings);
            }
        });

        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navController.navigate(R.id.navigation_help);
            }
        });
    }

    private void fetchLayouts(){
        // Fetch text and layout and icon pointers
        btnHomeText = findViewById(R.id.navigation_home_text);
        btnRemoteText = findViewById(R.id.navigation_remote_text);
        btnConnectText = findViewById(R.id.navigation_connect_text);
        btnSettingsText = findViewById(R.id.navigation_settings_text);
        btnHelpText = findViewById(R.id.navigation_help_text);
        btnHome = findViewById(R.id.navigation_home_button);
        btnRemote = findViewById(R.id.navigation_remote_button);
        btnConnect = findViewById(R.id.navigation_connect_button);
        btnSettings = findViewById(R.id.navigation_settings_button);
        btnHelp = findViewById(R.id.navigation_help_button);

        btnHomeIc = findViewById(R.id.menu_ic_home);
        // Only the Home icon gets a starting filter here. The first destination change then
        // restyles all icons through setButtonPressed.
        btnHomeIc.setColorFilter(Color.BLACK);
        btnRemoteIc = findViewById(R.id.menu_ic_controller);
        btnConnectIc = findViewById(R.id.menu_ic_connect);
        btnSettingsIc = findViewById(R.id.menu_ic_settings);
        btnHelpIc = findViewById(R.id.menu_ic_help);
    }

    /**
     * Resets all buttons first and then styles the one passed in. That button is also in the sets,
     * so this order is what lets the pressed style win.
     */
    private void setButtonPressed(TextView text, LinearLayout button, ImageView ic) {
        for (LinearLayout but: buttonsLayouts)
            but.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_menu_button));
        for (TextView textView: buttonsText)
            textView.setTextColor(getResources().getColor(R.color.menu_text_not_pressed));
        for (ImageView ic_: buttonsIc)
            ic_.setColorFilter(getResources().getColor(R.color.menu_ic_not_pressed));
        ic.setColorFilter(getResources().getColor(R.color.menu_ic_pressed));
        text.setTextColor(getResources().getColor(R.color.menu_text_pressed));
        button.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_menu_button_pressed));
    }

    // Create receiver for WiFi changes
    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // WIFI_STATE_UNKNOWN is the default when the extra is missing. Only DISABLED leads to
            // any action; enabling, enabled and disabling states are ignored.
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                    WifiManager.WIFI_STATE_UNKNOWN);

            if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                // The isConnected check means the disconnect and its Snackbar only happen when
                // there is a connection to lose.
                if (xboxController.isConnected()) {
                    xboxController.disconnect();
                    Snackbar.make(rootView, "Lost WiFi connection, disconnecting", Snackbar.LENGTH_LONG)
                            .setAction("No action", null).show();
                }
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // Registered here and unregistered in onStop, so WiFi changes are only handled while the
        // activity is started.
        registerReceiver(wifiStateReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(wifiStateReceiver);
    }

    @Override
    public XboxController getXboxController() {
        return xboxController;
    }

    @Override
    public NavController getNavController() {
        return navController;
    }

    /**
     * This flag starts as false from its field initializer and changes only through
     * setTriedAutoConnect.
     */
    @Override
    public boolean isTriedAutoConnect() {
        return isTriedAutoConnect;
    }

    @Override
    public void setTriedAutoConnect(boolean triedAutoConnect) {
        this.isTriedAutoConnect = triedAutoConnect;
    }

    @Override
    public boolean isAdsFree() {
        // Read once in onCreate from preferences and not refreshed afterwards.
        return adsFree;
    }
}
