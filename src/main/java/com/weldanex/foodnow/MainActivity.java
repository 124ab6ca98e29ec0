/*
 * Hosts the app's screens as fragments that are swapped in one container, and keeps its own
 * history of fragment tags in fragmentIdStackList and of nested menu ids in menuidStackList, which
 * onBackPressed and setLastFragment use to rebuild the previous screen. Fragments, adapters and
 * bottom sheets report user actions through the callback methods, and the activity picks the next
 * screen, sheet or dialog. The XMPP link is started in onStart and onResume according to the
 * stored account's register status, and its connection, registration and chat events arrive as
 * callbacks, most of them posted to the main looper before they touch the UI. Local broadcasts for
 * downloaded categories, cities and distances refresh whichever screen is visible, and a system
 * SMS receiver reads the registration code during sign-up. Shared state lives in Vars and
 * Preferences.
 */
package com.weldanex.foodnow;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.Telephony;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsMessage;
import android.transition.AutoTransition;
import android.transition.Slide;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.weldanex.foodnow.Account.DatosFiscales;
import com.weldanex.foodnow.Account.FRestaurantCart;
import com.weldanex.foodnow.Account.F_AccountSMS;
import com.weldanex.foodnow.AndroidOSFunctions.ExternalIntents;
import com.weldanex.foodnow.AndroidOSFunctions.OSFunctions;
import com.weldanex.foodnow.AndroidOSFunctions.Permissions;
import com.weldanex.foodnow.BottomSheetFragments.BottomSheetAddComments;
import com.weldanex.foodnow.BottomSheetFragments.BottomSheetCompleteAddress;
import com.weldanex.foodnow.BottomSheetFragments.BottomSheetDatosFiscales;
import com.weldanex.foodnow.BottomSheetFragments.BottomSheetInputAddress;
import com.weldanex.foodnow.BottomSheetFragments.BottomSheetRestaurantInfo;
import com.weldanex.foodnow.BottomSheetFragments.BottomSheetReviewShoppingCartItem;
import com.weldanex.foodnow.BottomSheetFragments.BottomSheetSaveItem;
import com.weldanex.foodnow.BottomSheetFragments.BottomSheetServiceInfo;
import com.weldanex.foodnow.Chat.ChatFragment;
import com.weldanex.foodnow.Chat.CreateChatNotification;
import com.weldanex.foodnow.FilesFunctios.FilesFunctions;
import com.weldanex.foodnow.FoodObjs.Combo;
import com.weldanex.foodnow.FoodObjs.MainMenu;
import com.weldanex.foodnow.FoodObjs.MealObject;
import com.weldanex.foodnow.FoodUsage.ACategories;
import com.weldanex.foodnow.FoodUsage.ACombo;
import com.weldanex.foodnow.FoodUsage.AMainMenu;
import com.weldanex.foodnow.FoodUsage.AMeal;
import com.weldanex.foodnow.FoodUsage.AMenu;
import com.weldanex.foodnow.FoodUsage.CartFunctions;
import com.weldanex.foodnow.FoodUsage.FCategories;
import com.weldanex.foodnow.FoodUsage.FComboSelector;
import com.weldanex.foodnow.FoodUsage.FFood;
import com.weldanex.foodnow.FoodUsage.FMainMenu;
import com.weldanex.foodnow.FoodUsage.FMeal;
import com.weldanex.foodnow.FoodUsage.FMenu;
import com.weldanex.foodnow.FoodUsage.FoodFunctions;
import com.weldanex.foodnow.Map.Map;
import com.weldanex.foodnow.Map.ShippingDistances;
import com.weldanex.foodnow.MenuUpdate.MenuUpdate;
import com.weldanex.foodnow.Objects.Account;
import com.weldanex.foodnow.Objects.AddressObj;
import com.weldanex.foodnow.Objects.ChatMessage;
import com.weldanex.foodnow.Objects.Service;
import com.weldanex.foodnow.Rating.FRating;
import com.weldanex.foodnow.Rating.Rating;
import com.weldanex.foodnow.Register.FragmentSignup;
import com.weldanex.foodnow.RestaurantInfo.FRestaurantPromos;
import com.weldanex.foodnow.Resume.ResumeFragment;
import com.weldanex.foodnow.Service.F_Services;
import com.weldanex.foodnow.Storage.Preferences;
import com.weldanex.foodnow.xmpp.Xmpp;
import com.weldanex.foodnow.xmpp.XmppConn;
import com.weldanex.foodnow.xmpp.XmppService;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Implements the callback interfaces of the hosted fragments, adapters, bottom sheets and
 * XmppService, so each of them calls straight back into this activity; the underscore-prefixed
 * methods below are those callbacks, and they are where navigation decisions are made.
 */
public class MainActivity extends AppCompatActivity implements FragmentSignup.Callback,
        ResumeFragment.OnSendDataFromFragment, FRestaurantCart.OnSendDataFromFragment,
        NavigationView.OnNavigationItemSelectedListener, DrawerLayout.DrawerListener,
        F_AccountSMS.Callback, F_Services.OnSendDataFromFragment, FFood.OnSendDataFromFragment,
        FMeal.OnSendDataFromFragment, FMainMenu.OnSendDataFromFragment,
        Map.Callback, FMenu.OnSendDataFromFragment, FComboSelector.OnSendDataFromFragment,
        ACombo.OnSendDataFromAdapter, AMeal.OnSendDataFromAdapter, AMenu.OnSendDataFromAdapter,
        AMainMenu.OnSendDataFromAdapter, ACategories.Callback,
        BottomSheetDatosFiscales.OnSendDataFromBottomSheetDialogFragment,
        BottomSheetSaveItem.OnSendDataFromBottomSheetDialogFragment,
        BottomSheetAddComments.OnSendDataFromBottomSheetDialogFragment,
        BottomSheetReviewShoppingCartItem.OnSendDataFromBottomSheetDialogFragment,
        BottomSheetCompleteAddress.Callback,
        BottomSheetServiceInfo.Callback,
        BottomSheetInputAddress.Callback,
        FRating.Callback, ChatFragment.Callback, XmppService.Callback {

    /**
     * One spinner dialog reused by createProgressDialog while it is showing; _fcomboLoadComplete
     * dismisses it once the combo screen has loaded.
     */
    private ProgressDialog progressDialog;

    /**
     * Drawer item picked in onNavigationItemSelected; it is acted on only in onDrawerClosed and
     * reset to null there, so closing the drawer without a pick does nothing.
     */
    private MenuItem navItem = null;

    /**
     * Screen history as fragment tags, with the current screen last; it is the only navigation
     * record, so every screen change must pass through a setFragment overload to keep it right.
     */
    private List<String> fragmentIdStackList = new ArrayList<>();
    /**
     * Ids of nested menus opened by setFMenu, plus "dummy" entries pushed when a combo opens or
     * when going back from meals, so that getLasMenuIdFromStack's first removal drops the dummy
     * instead of a real menu.
     */
    private List<String> menuidStackList = new ArrayList<>();
    /**
     * Parent menu id of the last meals screen; setLastFragment needs it to rebuild that screen
     * because the history keeps only the tag.
     */
    private String lastMealId = "";
    /**
     * Set by setLastFragment and setLastMenu so the next setFragment slides the new screen in from
     * the start edge, as a backward step; the setFragment overloads reset it to false after use on
     * API 21 and above.
     */
    private boolean animationInverse = false;
    /**
     * Combo id of the last combo screen, kept for setLastFragment for the same reason as
     * lastMealId.
     */
    private String lastComboid = "";
    /**
     * Starts true, so the first selectStartFragment for an account past SMS submission starts the
     * menu refresh and the rating-key and payment-method downloads; it is cleared right after.
     */
    private boolean mustDownloadMainMenu = true;
    /**
     * Sheet that was created last; several callbacks dismiss whatever is stored here, so each
     * method that shows a sheet stores it in this field first.
     */
    private BottomSheetDialogFragment bottomSheetDialogFragment;
    /**
     * Items shown in the settings sheet; showBottomSheetDialog(true) does nothing while it is
     * empty, and leaving highlight mode in the cart clears it.
     */
    public List<String> bottomSheetItems = new ArrayList<>();

    /**
     * Services keyed by restaurant; _ResumeUpdateService replaces the entry whose restaurant
     * matches the update.
     */
    private List<Service> pendingServices = new ArrayList<>();

    /**
     * Retry dialog for unknown connection states, built once and reused, so repeated states show a
     * single dialog rather than a stack of them.
     */
    private AlertDialog connectionAlert;

    /**
     * Drawer header views; they stay null if the layout has no NavigationView, and
     * updateNavDrawerInfo and updateNavDrawerConnState write to them without a check.
     */
    private TextView profileName, profileEmail;


    /**
     * Helpers built in onCreate with this activity as context; the lifecycle and callback methods
     * below use them without null checks, so they rely on onCreate having run.
     */
    private Preferences preferences;
    private OSFunctions osf;
    private FilesFunctions filesFunctions;
    private CartFunctions cartFunctions;
    private Xmpp xmpp;
    private CoordinatorLayout mainCoordinator;
    /**
     * Local receiver for type_categories and type_cities, created and registered anew in every
     * onResume and unregistered in onPause.
     */
    private WakefulBroadcastReceiver broadcastReceiver;
    /**
     * System SMS receiver; startSmsReceiver sets it and stopSmsReceiver unregisters it and sets it
     * back to null, on pause, on stop and once the code has been sent.
     */
    private WakefulBroadcastReceiver smsReceiver;
    /**
     * Local receiver for the "ddc" action, registered each time the order summary opens and
     * unregistered in onStop.
     */
    private WakefulBroadcastReceiver distanceBroadcastReceiver;

    private Toolbar toolbar;
    /**
     * The activity itself, kept so anonymous listeners and Runnables can pass it as a Context.
     */
    private Context context;





    /**
     * The theme is set before super.onCreate so it applies to the window built there. The crash
     * and analytics kits, layout, toolbar and drawer come next, then the helpers;
     * selectStartFragment runs last because it reads preferences, uses filesFunctions and writes
     * to the drawer header views found above.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);

        initToolbar(R.string.app_name);

        // Replaces the main thread's policy with one that permits every operation StrictMode would
        // otherwise flag, so any such calls made later on the UI thread raise no StrictMode
        // penalty.
        StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(threadPolicy);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Ties the drawer to the toolbar's navigation icon; syncState draws the icon to match the
        // drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        toggle.syncState();
        // The activity is the drawer listener so onDrawerClosed can act on the chosen item after
        // the closing animation, and onDrawerOpened can refresh the connection icon.
        drawer.addDrawerListener(this);

        NavigationView navigationView = findViewById(R.id.nav_view);
        // Header lookups run only when the navigation view exists; otherwise profileName and
        // profileEmail stay null.
        if (navigationView!=null) {
            navigationView.setNavigationItemSelectedListener(this);
            View header = navigationView.getHeaderView(0);
            profileName = header.findViewById(R.id.tvprofileName);
            profileEmail = header.findViewById(R.id.tvProfileEmail);

        }

        mainCoordinator = findViewById(R.id.mainCoordinator);

        context = this;
        preferences = new Preferences(this);
        osf = new OSFunctions(this);
        filesFunctions = new FilesFunctions(this);
        cartFunctions = new CartFunctions(this);
        xmpp = new Xmpp(this);
        // Picks the first screen from the stored account; the options menu is rebuilt afterwards
        // to match it.
        selectStartFragment();
        invalidateOptionsMenu();

    }



    /**
     * Categories screen with the app name as title and the subtitle cleared.
     */
    private void setFCategories() {
        updateToolbar(R.string.app_name, null);
        setFragment(new FCategories(), Def.ftag_categories);

    }

    /**
     * Statuses regComplete, regEdit and regSmsResponse open the categories screen. Any other status, or no account,
     * opens sign-up. A visible instance is left in place.
     */
    private void selectStartFragment() {
        Account account = preferences.getAccount();
        if (account!=null) {
            updateNavDrawerInfo();
            switch (account.getRegisterStatus()){
                case Def.regComplete:
                case Def.regEdit:
                case Def.regSmsResponse:
                    if (mustDownloadMainMenu) {
                        // The menu refresh runs on its own thread, while the two downloads below
                        // are started from the calling thread right away and do not wait for it.
                        new Thread(new Runnable() {
                            public void run() {
                                MainMenu mainMenu = preferences.getMainMenu();
                                mainMenu.setCity(preferences.getCity());
                                new MenuUpdate(context).requestUpdate(mainMenu);

                            }
                        }).start();
                        mustDownloadMainMenu = false;
                        filesFunctions.downloadRatingKeys();
                        filesFunctions.downloadPaymentMethods(preferences.getCity());
                    }


                    FCategories categories = (FCategories) getSupportFragmentManager().findFragmentByTag(Def.ftag_categories);
                    if (categories==null) setFCategories();
                    else if(!categories.isVisible()) setFCategories();
                    break;
                default:
                    FragmentSignup fsu = (FragmentSignup) getSupportFragmentManager().findFragmentByTag(Def.ftag_accountSignUp);
                    if (fsu==null) setFSignUp();
                    else if(!fsu.isVisible()) setFSignUp();
                    break;
            }
        } else setFSignUp();
    }


    /**
     * Runs on each start, before onResume; setServiceInterface is called whatever the account
     * state, after the possible startXmpp.
     */
    @Override
    protected void onStart() {
        super.onStart();

        Account account = preferences.getAccount();
        if (account != null) {
            // Only status regComplete starts XMPP here. onResume also starts it whenever the stored state
            // is DISCONNECTED.
            if (account.getRegisterStatus() == Def.regComplete) {
                xmpp.startXmpp();
            }
        }
        new CartFunctions(this);

        xmpp.setServiceInterface();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // The intent's action is handled on the first resume after it arrives and then cleared,
        // so a later return to the foreground does not repeat it.
        Intent intent = getIntent();
        // A new receiver is built and registered on each resume; onPause unregisters the one held
        // in the field, so each registration has its matching unregister.
        registerBroadcastReceiver();
        // Any error from the time download is logged and does not stop the resume.
        try {filesFunctions.downloadCurrentTime();}catch(Exception e){e.printStackTrace();}

        // This flag is what dialogs (requestGPSEnable, _UpdateMenuOnNewVersion) and the posted
        // connection handling check before touching the UI.
        Vars.activityisResumed = true;
        if (Vars.xmppConnState == XmppConn.ConnectionState.DISCONNECTED) {
            xmpp.startXmpp();
        }
        if (intent!=null && intent.getAction()!=null) {
            switch(intent.getAction()){
                // action_foodnow_open only reconnects when XMPP is not authenticated; the next two
                // actions open the services list or the support chat without a prefilled message.
                case Def.action_foodnow_open:
                    if (!xmpp.isAuthenticated()) xmpp.forceStartXmpp();
                    break;
                case Def.action_service_update:
                    setFServices();
                    break;
                case Def.action_new_chat_message:
                    setChatFragment(null);
                    break;
                default:break;
            }
            intent.setAction(null);
        }

        // Runs on every resume, so a permission granted in the system dialog is recorded once the
        // activity comes back to the foreground.
        permissions();
    }

    /**
     * Vars.permissions is a bit set of the permission_* flags (location, SMS receive, storage). Bits are only
     * set here, never cleared. Requests are asynchronous, so a grant is recorded on a later call.
     */
    private void permissions() {
        Permissions permissions = new Permissions(context);
        // Location is only checked here, never requested; getUserLocation does nothing until this
        // bit is set.
        if (permissions.hasLocationPermission()) Vars.permissions |= Vars.permission_location;
        if (!permissions.hasReadWriteExternalStoragePermission()) permissions.requestPermissionReadWriteExternalStorage();
        else Vars.permissions |= Vars.permission_storage;

        // startSmsReceiver refuses to register without the permission_sms bit, so the SMS code can
        // only be read after this grant is recorded.
        if (!permissions.hasSmsReceivePermissions()) permissions.requestPermissionSms();
        else Vars.permissions |= Vars.permission_sms;
    }

    /**
     * Stores the new intent so the next onResume reads its action; without setIntent, getIntent
     * would keep returning the intent that first launched the activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * The resumed flag is cleared first, so callbacks posted to the main looper after this point
     * skip their UI work, and Vars.syncTime is reset. The local receiver from onResume and the SMS
     * receiver are released; each release logs its own error and does not block the other.
     */
    @Override
    protected void onPause() {
        Vars.activityisResumed = false;
        Vars.syncTime = false;
        try {if (broadcastReceiver!=null) LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);} catch (Exception e) {e.printStackTrace();}
        stopSmsReceiver();
        super.onPause();
    }

    /**
     * If restoring the saved view state throws, the error is logged and the activity starts itself
     * again with CLEAR_TOP and SINGLE_TOP, so an existing instance at the top receives onNewIntent
     * instead of the app crashing.
     */
    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        try {
            super.onRestoreInstanceState(bundle);

        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * stopSmsReceiver does nothing here if onPause already released the receiver; the distance
     * receiver registered by registerDistanceBroadcastReceiver is released only here, not in
     * onPause.
     */
    @Override
    public void onStop() {
        super.onStop();

        stopSmsReceiver();

        try {if (distanceBroadcastReceiver!=null) LocalBroadcastManager.getInstance(this).unregisterReceiver(distanceBroadcastReceiver);} catch (Exception e) {e.printStackTrace();}
    }


    /**
     * Opens the cart-item review sheet; the meal travels as a JSON string made by GsonF, together
     * with the restaurant id, and the sheet is stored so a later callback can dismiss it.
     */
    public void _ShowMeal(String restaurantid, MealObject mealObject) {
        bottomSheetDialogFragment = new BottomSheetReviewShoppingCartItem();
        Bundle bundle = new Bundle();
        bundle.putString(Def.bundle_mealobject, GsonF.serializeMealObject(mealObject));
        bundle.putString(Def.bundle_restid, restaurantid);
        bottomSheetDialogFragment.setArguments(bundle);
        bottomSheetDialogFragment.show(getSupportFragmentManager(), Def.ftag_bottomSheetTag);

    }

    /**
     * Back closes the first of these that applies: the open drawer, then an open bottom sheet,
     * then the current screen through the fragment history.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // The single | reads both flags; either one means the sheet is on screen, and it is
            // dismissed instead of leaving the current screen.
            if (bottomSheetDialogFragment!=null&&(bottomSheetDialogFragment.isInLayout() | bottomSheetDialogFragment.isResumed()))
                showBottomSheetDialog(false);

            else {
                switch (getActualFragment()){
                    case Def.ftag_mainmenu:
                        setLastFragment();
                        break;
                    case Def.ftag_categories:
                        setLastFragment();
                        break;
                    case Def.ftag_meals:
                        FMeal fMeal = (FMeal) getSupportFragmentManager().findFragmentByTag(Def.ftag_meals);
                        // If the meals tag is on top but its fragment is missing or hidden, back
                        // does nothing.
                        if (fMeal!=null) {
                            if (fMeal.isVisible()){
                                // A "dummy" menu id is pushed before popping so that, if a menu
                                // screen lies under the meals, getLasMenuIdFromStack drops the
                                // dummy and reopens the menu that was current. Example: menu stack
                                // [A, B], meals opened from B; back gives [A, B, dummy], B is
                                // returned and [A] left, and setFMenu(B) pushes it back to [A, B].
                                addToMenuStack("dummy");
                                setLastFragment();
                            }
                        }
                        break;
                    case Def.ftag_shoppingCart:
                        // In the cart, the first back press leaves highlight mode by clearing the
                        // highlighted items; only a press with nothing highlighted leaves the
                        // screen.
                        if (Vars.itemsHighlighted.isEmpty()){
                            setLastFragment();
                        } else {
                            bottomSheetItems.clear();
                            Vars.itemsHighlighted.clear();
                        }
                        break;
                    case Def.ftag_menus:
                        setLastFragment();
                        break;
                    default:setLastFragment();
                }
            }
        }
    }





    /**
     * Returning false hides the whole options menu. The reconnect item appears only for status
     * regComplete while XMPP is not authenticated.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        String actualFragmentName = "";
        // The current screen is the top of fragmentIdStackList, or "" when the history is empty,
        // which matches no case in the switch below.
        if (fragmentIdStackList.size()>0) actualFragmentName = fragmentIdStackList.get(fragmentIdStackList.size()-1);
        boolean optionsmenu = false;

        Account account = preferences.getAccount();
        if (!xmpp.isAuthenticated() && account != null && account.getRegisterStatus() == Def.regComplete) {
            getMenuInflater().inflate(R.menu.reconnect, menu);
            optionsmenu = true;
        }
        // The cart icon shows whenever the cart has items except on the cart screen itself, where
        // the switch below adds it only in highlight mode.
        if (!cartFunctions.isEmpty() && !actualFragmentName.equals(Def.ftag_shoppingCart)) {getMenuInflater().inflate(R.menu.shoppingcart, menu); optionsmenu = true;}
        switch (actualFragmentName){
            case Def.ftag_shoppingCart:
                if(!Vars.itemsHighlighted.isEmpty()) getMenuInflater().inflate(R.menu.shoppingcart, menu);
                optionsmenu = true;
                break;
            case Def.ftag_accountSignUp:case Def.ftag_accountSMS:
                getMenuInflater().inflate(R.menu.signup, menu);
                getMenuInflater().inflate(R.menu.whatsapp, menu);
                optionsmenu = true;
                break;
            case Def.ftag_meals:
                getMenuInflater().inflate(R.menu.restaurant, menu);
                getMenuInflater().inflate(R.menu.dashboardview, menu);
                optionsmenu = true;
                break;
            case Def.ftag_mainmenu:
                getMenuInflater().inflate(R.menu.changeview, menu);
                optionsmenu = true;
                break;
            case Def.ftag_menus:
                getMenuInflater().inflate(R.menu.changeview, menu);
                optionsmenu = true;
                break;
            case Def.ftag_bottomSheetService:
                getMenuInflater().inflate(R.menu.whatsapp, menu);
                optionsmenu = true;
                break;
            case Def.ftag_map:
                getMenuInflater().inflate(R.menu.map, menu);
                optionsmenu = true;
                break;
        }


        return optionsmenu;
    }

    /**
     * Every branch falls through to the super call, so its result is what this method returns.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case R.id.action_changemealsview:
                // The meals view preference is toggled and the cached thumbnails in Vars are
                // cleared before a visible meals screen switches its layout; a hidden meals screen
                // picks up the preference when rebuilt.
                preferences.changeMealsView();
                Vars.thumbnails.clear();
                FMeal fMeal = (FMeal) getSupportFragmentManager().findFragmentByTag(Def.ftag_meals);
                if (fMeal!=null) {
                    if (fMeal.isVisible()) fMeal.changeView();
                }
                break;
            case R.id.action_search:
                bottomSheetDialogFragment = new BottomSheetInputAddress();
                bottomSheetDialogFragment.show(getSupportFragmentManager(), Def.ftag_bottomSheetTag);
                break;
            case R.id.action_settings:
                // Shows whichever sheet was last stored in bottomSheetDialogFragment, and nothing
                // while bottomSheetItems is empty.
                showBottomSheetDialog(true);

                break;
            case R.id.action_shopping_cart:
                setF_Resume();
                break;
            case R.id.action_reconnect:
                xmpp.forceStartXmpp();
                break;
            case R.id.action_restaurant_info:
                setFRestaurantInfo();
                break;

            case R.id.action_whatsapp_support:
                new ExternalIntents(context).requestWhatsappSupport();
                break;
            case R.id.action_changeview:
                // The first visible screen among the menu and main menu screens switches its
                // layout; the break inside each check ends the search at that screen.
                FMenu menu = (FMenu)getSupportFragmentManager().findFragmentByTag(Def.ftag_menus);
                if (menu!=null){
                    if (menu.isVisible()) {
                        menu.setRecyclerViewLayout(true);
                        break;
                    }
                }
                FMainMenu mainMenu = (FMainMenu)getSupportFragmentManager().findFragmentByTag(Def.ftag_mainmenu);
                if (mainMenu!=null){
                    if (mainMenu.isVisible()) {
                        mainMenu.setRecyclerViewLayout(true);
                        break;
                    }
                }
                break;
            case R.id.action_account_remove:
                // XMPP is stopped before preferences are wiped; opening sign-up and rebuilding the
                // menu are posted to the main looper, so they run after this menu callback has
                // returned.
                xmpp.stopXmpp();
                preferences.clearAll();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        setFSignUp();
                        invalidateOptionsMenu();
                    }
                });
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only records the item and closes the drawer, after clearing any highlighted cart items; the
     * screen change itself happens in onDrawerClosed once the close animation ends.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        if (!Vars.itemsHighlighted.isEmpty()) Vars.itemsHighlighted.clear();

        item.setChecked(true);
        navItem = item;
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Puts the online or offline icon to the right of the profile name; it is refreshed only when
     * the drawer opens, so it shows the state at that moment.
     */
    private void updateNavDrawerConnState (boolean connected) {
        if (connected) profileName.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.online, 0);
        else profileName.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.offline, 0);
    }

    /**
     * Reads the stored account without a null check, so callers must make sure one exists, as
     * selectStartFragment does; a null or empty name or email leaves the header text as it was.
     */
    private void updateNavDrawerInfo () {

        Account account = preferences.getAccount();
        if (account.getName()!=null&&!account.getName().equals(""))
            profileName.setText(account.getName());
        if (account.getEmail()!=null&& !account.getEmail().equals(""))
            profileEmail.setText(account.getEmail());



    }

    /**
     * Permissions are re-read because the launched screen may have changed them. Request
     * location_intent_code comes from the GPS settings screen and google_places_intent_code needs RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        permissions();
        // The GPS settings screen (location_intent_code) returns no data, so it is handled without it.
        if (intent!=null || requestCode==Def.location_intent_code) {

            switch(requestCode){
                case Def.location_intent_code:
                    getUserLocation();
                    break;
                case Def.google_places_intent_code:
                    if (resultCode == RESULT_OK) {
                        setFMap();
                    }
                    break;
                default:break;
            }
        }
    }




    /**
     * Must run before any updateToolbar call, because those write to the toolbar field set here;
     * onCreate calls it right after setContentView.
     */
    private void initToolbar(int title) {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(title);
    }
    /**
     * A null subtitle clears it; the restaurant screens pass the restaurant id as subtitle.
     */
    public void updateToolbar(int title, String subtitle) {
        toolbar.setTitle(title);
        toolbar.setSubtitle(subtitle);
    }

    /**
     * String form for titles that are not resources, such as the food id in setFoodItem or the
     * literal title in setF_Resume.
     */
    public void updateToolbar(String title, String subtitle) {
        toolbar.setTitle(title);
        toolbar.setSubtitle(subtitle);
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {}

    /**
     * The connection icon is refreshed from xmpp.isAuthenticated() each time the drawer opens.
     */
    @Override
    public void onDrawerOpened(View drawerView) {
        updateNavDrawerConnState(xmpp.isAuthenticated());
    }

    /**
     * Acts on the item saved by onNavigationItemSelected; navItem is reset at the end, so a drawer
     * closed by a swipe does nothing.
     */
    @Override
    public void onDrawerClosed(View drawerView) {
        if (navItem!=null) {
            switch (navItem.getItemId()) {
                case R.id.nav_shopping_cart:
                    // With an empty cart a snackbar appears instead, because setF_Resume would
                    // only step back.
                    if (!cartFunctions.isEmpty()) setF_Resume();
                    else Snackbar.make(mainCoordinator, R.string.snack_no_products, Snackbar.LENGTH_SHORT).show();
                    break;
                case R.id.nav_menu:
                    Account account = preferences.getAccount();
                    if (account!=null) {
                        // The main menu opens from the drawer only for status regComplete; for any
                        // other status or no account the choice is ignored.
                        if (account.getRegisterStatus() == Def.regComplete) {
                            setFMainMenu(null);
                        }
                    }
                    break;
                case R.id.nav_address:
                    setFMap();
                    break;
                case R.id.nav_account:
                    setFSignUp();
                    break;
                case R.id.nav_orders:
                    // Orders open only when at least one service is stored; otherwise a snackbar
                    // explains the list is empty.
                    if (preferences.retreiveServices().size() > 0) setFServices();
                    else
                        Snackbar.make(mainCoordinator, R.string.snack_servicelist_empty, Snackbar.LENGTH_SHORT).show();
                    break;
                case R.id.nav_support_chat:
                    setChatFragment(null);
                    break;
                case R.id.nav_support_whatsapp:
                    new ExternalIntents(context).requestWhatsappSupport();
                    break;
            }
        }
        navItem = null;
    }

    @Override
    public void onDrawerStateChanged(int newState) {}






    /**
     * Also starts the city download; a type_cities broadcast later lets registerBroadcastReceiver
     * refresh the visible sign-up screen's city list.
     */
    private void setFSignUp() {
        invalidateOptionsMenu();
        updateToolbar(getString(R.string.toolb_account_signup), null);
        setFragment(new FragmentSignup(), Def.ftag_accountSignUp);
        filesFunctions.downloadCities();
    }


    @Override
    public void _SMSVerify() {
        updateToolbar(R.string.app_name, null);
    }

    @Override
    public void _SMSGoToCategories() {
    }


    /**
     * The subtitle reads Vars.restaurant, so a restaurant must be selected before any meals, menu
     * or food screen opens.
     */
    private void setFMeals(String parentid) {
        updateToolbar(R.string.app_name, Vars.restaurant.getId());
        setFragment(new FMeal(), Def.ftag_meals,Def.bundle_menuid, parentid);
        lastMealId = parentid;  //Save the parent for backtrack
    }

    /**
     * Opens the food editor only for a meal with a non-empty food map that is not already a user
     * custom meal; the other two cases show a toast, and an unknown id, giving a null meal object,
     * does nothing.
     */
    public void _AMealShowFood(String parentid, String foodid) {
        MealObject mealObject = new FoodFunctions(context).getMealObject(foodid);
        if (mealObject!=null) {
            if (mealObject.getFoodMap().keySet().size() > 0) {
                FoodFunctions foodFunctions = new FoodFunctions(context);
                if (!foodFunctions.isUserCustomMeal(foodid)) setFoodItem(parentid, foodid);
                else {
                    Toast.makeText(context, R.string.cant_custom_over_custom, Toast.LENGTH_LONG).show();
                }
            } else {Toast.makeText(context, R.string.meal_not_editable, Toast.LENGTH_LONG).show();}
        }
    }


    /**
     * Without location permission nothing happens; with GPS off the user is asked to turn it on,
     * and declining still opens the map.
     */
    public void getUserLocation() {
        if (Vars.permissionGranted(Vars.permission_location)){
            if (osf.isGPSEnabled()) setFMap();
            else requestGPSEnable();
        }
    }
    /**
     * The settings screen is started for result, so onActivityResult calls getUserLocation again;
     * that runs before onResume while activityisResumed is still false, so a second prompt is not
     * shown from there if GPS is still off.
     */
    private void requestGPSEnable() {
        if (Vars.activityisResumed) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.alert_dialog_gps_title)
                    .setMessage(R.string.alert_dialog_gps_body)
                    .setPositiveButton(R.string.alert_dialog_gps_pos_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(gpsOptionsIntent, Def.location_intent_code);
                        }
                    }).setNegativeButton(R.string.alert_dialog_gps_neg_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    setFMap();
                }
            }).show();
        }
    }
    /**
     * Results from the map screen come back through _mapSelectedAddress.
     */
    private void setFMap() {
        updateToolbar(getString(R.string.toolb_map), null);
        setFragment(new Map(), Def.ftag_map);
    }



    /**
     * An error on the menu screen is handled like a back press.
     */
    @Override
    public void _FMenuError() {
        onBackPressed();
    }

    /**
     * Each menu opened is pushed on menuidStackList and, through updateFragmentStack, adds another
     * ftag_menus entry, so both stacks gain one entry per menu level.
     */
    private void setFMenu(String parentid) {
        updateToolbar(R.string.app_name, Vars.restaurant.getId());
        setFragment(new FMenu(), Def.ftag_menus,Def.bundle_menuid, parentid);
        addToMenuStack(parentid);
    }


    @SuppressWarnings("UnusedParameters")
    public void _AMenuRequestMeal(String id) {
        setFMeals(id);
    }
    public void _AMenuRequestMenu(String id) {
        setFMenu(id);
    }

    /**
     * Offered only while resumed and for status regComplete. Dialog errors are caught and logged.
     */
    public void _UpdateMenuOnNewVersion (){
        try {
            if (Vars.activityisResumed) {
                Account account = preferences.getAccount();
                if (account != null) {
                    if (account.getRegisterStatus() == Def.regComplete) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                        builder.setTitle(R.string.new_menu_version_title);
                        builder.setMessage(R.string.new_menu_version);

                        builder.setPositiveButton(R.string.new_menu_version_posbutton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                setFMainMenu(null);
                            }
                        });

                        builder.setNegativeButton(R.string.cancel, null);

                        AlertDialog dialogo = builder.create();
                        dialogo.show();
                    }

                }
            }

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Vars.restaurant is overwritten even on a cache miss, when it becomes null; in that case only
     * a menu download starts and no screen opens in this call.
     */
    @Override
    public void _requestShowRestaurant(String rid) {
        Vars.restaurant = preferences.getRestaurant(rid);
        if (Vars.restaurant==null) filesFunctions.downloadMenu(preferences.getCity(), rid);
        else setFMenu(rid);
    }

    /**
     * rids is the JSON list of restaurant ids built by _ACategoriesSelected; the other callers
     * pass null.
     */
    private void setFMainMenu(String rids){
        updateToolbar(R.string.app_name, null);
        setFragment(new FMainMenu(), Def.ftag_mainmenu,Def.bundle_menuid, rids);
    }

    /**
     * Each call refreshes the operative restaurants, forces XMPP up if it is not authenticated and
     * re-registers the distance receiver before the summary opens with the cart's first
     * restaurant. ShippingDistances is created after the screen swap. With an empty cart it falls
     * back to onBackPressed.
     */
    private void setF_Resume() {
        filesFunctions.downloadOperativeRestaurants(preferences.getCity());
        if (!xmpp.isAuthenticated()) xmpp.forceStartXmpp();
        updateToolbar("Completar pedido", null);
        registerDistanceBroadcastReceiver();
        if (!cartFunctions.isEmpty()) {
            setFragment(new ResumeFragment(), Def.ftag_resume,Def.bundle, cartFunctions.getFirstRestaurant());
            new ShippingDistances(context);

        } else onBackPressed();
    }


    /**
     * A finished cart steps back like a back press.
     */
    @Override
    public void _CartComplete() {
        onBackPressed();
    }

    /**
     * setLastFragment rebuilds this screen with an empty restaurant id, because the history keeps
     * only the tag.
     */
    private void setF_ShoppingCart(String rid) {
        updateToolbar(R.string.app_name, rid);
        setFragment(new FRestaurantCart(), Def.ftag_shoppingCart,Def.bundle_restid, rid);
    }

    /**
     * The options menu is invalidated before the swap as well as by setFragment after the commit.
     */
    private void setFoodItem(String parentid, String foodid){
        invalidateOptionsMenu();
        updateToolbar(foodid, Vars.restaurant.getId());
        setFragment(new FFood(), Def.ftag_food, Def.bundle_parentid, parentid, Def.bundle_mealid, foodid);
    }


    /**
     * dismissAllowingStateLoss lets the sheet close even after the state is saved. The step back
     * is posted to the main looper, so it runs after the dismissal; a null meal is still passed to
     * the save call but does not step back.
     */
    @Override
    public void _bSDSave(MealObject mealObject) {
        bottomSheetDialogFragment.dismissAllowingStateLoss();
        //Save on the user database
        preferences.saveUserMealObject(mealObject);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mealObject!=null) setLastFragment();
            }
        });
    }

    @Override
    public void _bSDCancel() {
        bottomSheetDialogFragment.dismissAllowingStateLoss();
    }

    /**
     * Every case in the switch just breaks, so the main CoordinatorLayout is returned for every
     * screen.
     */
    public View getFragmentView() {
        switch (getActualFragment()){
            case Def.ftag_shoppingCart:break; //Shoppingcart
            case Def.ftag_creditcard:break;
            case Def.ftag_meals:break;
            case Def.ftag_accountSignUp:break;
            case Def.ftag_menus:break;
            default:break;
        }
        return mainCoordinator;
    }


    /**
     * With true, shows the stored sheet only when bottomSheetItems is non-empty; with false,
     * dismisses it if it is in layout, resumed or visible, and | reads all three checks.
     */
    private void showBottomSheetDialog(boolean showit) {
        if (showit) { if (bottomSheetItems.size() > 0) bottomSheetDialogFragment.show(getSupportFragmentManager(), Def.ftag_bottomSheetTag);}
        else if ((bottomSheetDialogFragment.isInLayout() | bottomSheetDialogFragment.isResumed() | bottomSheetDialogFragment.isVisible())) {
            bottomSheetDialogFragment.dismissAllowingStateLoss();
        }
    }

    /**
     * A null comment only closes the sheet; otherwise it replaces any earlier comment stored for
     * the same meal id in Vars.mealsComments.
     */
    @Override
    public void _bSAddComm(String mealid, String comment) {
        bottomSheetDialogFragment.dismissAllowingStateLoss();
        if (comment!=null) Vars.mealsComments.put(mealid, comment);
    }



    /**
     * The cart is written only when the quantity changed. Argument order differs between the two
     * calls: getQuantity takes the meal id first and setQuantity takes the restaurant id first.
     */
    @Override
    public void _bSDReview(String rid, MealObject mealObject) {
        bottomSheetDialogFragment.dismissAllowingStateLoss();

        if (mealObject!=null) {
            int nq = mealObject.getIntQua();
            int oq = cartFunctions.getQuantity(mealObject.getId(), rid);
            if (oq != nq) {
                cartFunctions.setQuantity(rid, mealObject.getId(), nq);
            }
        }
    }

    /**
     * Same update without closing the sheet; when the quantity changes, a visible cart screen
     * refreshes the row for that meal id.
     */
    @Override
    public void _bSDReviewQuaUpdate(String rid, MealObject mealObject) {
        if (mealObject!=null) {
            int nq = mealObject.getIntQua();
            int oq = cartFunctions.getQuantity(mealObject.getId(), rid);
            if (oq != nq) {
                cartFunctions.setQuantity(rid, mealObject.getId(), nq);
                FRestaurantCart fcart = (FRestaurantCart) getSupportFragmentManager().findFragmentByTag(Def.ftag_shoppingCart);
                if (fcart!=null) {
                    if (fcart.isVisible()) fcart.requestUpdateAdapter(mealObject.getId());
                }
            }
        }
    }

    /**
     * Posted to the main looper because it swaps fragments; the services list is rebuilt through
     * setFServices only when it is the visible screen, which also keeps its tag at the top of the
     * history.
     */
    @Override
    public void _xmppUpdateServiceAdapter() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                F_Services f_services = (F_Services) getSupportFragmentManager().findFragmentByTag(Def.ftag_serviceList);
                if (f_services!=null) {
                    if (f_services.isVisible()) {
                        setFServices();
                    }
                }
            }
        });
    }

    /**
     * Runs only while the activity is resumed; a missing account is replaced by a new Account so
     * the status switches below need no null check. The menu is invalidated before and after, so
     * the reconnect item follows the new state.
     */
    @Override
    public void _xmppUpdateConnection(String connectionStatus) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (Vars.activityisResumed) {
                    invalidateOptionsMenu();
                    Account account = preferences.getAccount();
                    if (account == null) account = new Account();
                    switch (connectionStatus) {
                        // Only statuses regComplete and regSmsResponse reconnect automatically after a disconnect.
                        case "DISCONNECTED":

                            switch (account.getRegisterStatus()) {
                                case Def.regSmsResponse:
                                case Def.regComplete:
                                    xmpp.startXmpp();
                                    break;
                            }

                            break;
                        // CLOSED_ERROR forces a restart whatever the account status.
                        case "CLOSED_ERROR":
                            xmpp.forceStartXmpp();
                            break;
                        case "RECONNECTED":
                        case "RECONNECTING":
                            break;
                        case "CONNECTED":
                            break;
                        case "AUTHENTICATE":
                            // For a completed account, reaching authentication while sign-up is
                            // visible clears the history and opens categories; if sign-up is not
                            // visible nothing changes.
                            FragmentSignup fsu = (FragmentSignup) getSupportFragmentManager().findFragmentByTag(Def.ftag_accountSignUp);
                            switch (account.getRegisterStatus()) {
                                case Def.regComplete:
                                    if (fsu!=null) {
                                        if (fsu.isVisible()) {
                                            updateToolbar(context.getString(R.string.app_name), null);
                                            fragmentIdStackList.clear();
                                            setFCategories();
                                        }
                                    }
                                    break;
                                // Status regSmsResponse is promoted to regComplete and saved before the categories
                                // screen is shown, so this branch runs only once per account.
                                case Def.regSmsResponse:
                                    account.setRegisterStatus(Def.regComplete);
                                    preferences.saveAccount(account);
                                    xmpp.sendXmppMessage(Def.xmpp_user_log, "Registro completo:" + account.getPhone(), Def.mid_userlog);
                                    Snackbar.make(mainCoordinator, R.string.snackRegCompleted, Snackbar.LENGTH_LONG).show();
                                    setFCategories();
                                    invalidateOptionsMenu();
                                    break;
                            }
                            break;
                        case "AUTH_ERROR":
                            switch (account.getRegisterStatus()) {
                                case Def.regComplete:
                                case Def.regSmsResponse:
                                    // failedIntents counts auth errors across calls for these two
                                    // statuses. Example: errors one to three only stop XMPP; the
                                    // fourth pushes the count to 4, above 3, so the account is
                                    // saved as regInit, the count resets to 0, then all
                                    // preferences are cleared and sign-up opens.
                                    if (xmpp.failedIntents == null)
                                        xmpp.failedIntents = 1;
                                    else xmpp.failedIntents++;
                                    if (xmpp.failedIntents > 3) {
                                        account.setRegisterStatus(Def.regInit);
                                        preferences.saveAccount(account);
                                        xmpp.failedIntents = 0;
                                        Snackbar.make(mainCoordinator, R.string.snackVerifyingFail, Snackbar.LENGTH_LONG).show();
                                        filesFunctions.downloadCities();
                                        fragmentIdStackList.clear();
                                        preferences.clearAll();
                                        setFSignUp();

                                    }
                                    // XMPP is stopped after each of these auth errors; nothing in
                                    // this branch starts it again.
                                    xmpp.stopXmpp();
                                    break;
                            }

                            break;
                        // Any other state string shows the single retry dialog unless it is
                        // already showing; if building or showing it throws, a forced restart is
                        // tried instead.
                        default:
                            try {
                                if (connectionAlert == null) {
                                    connectionAlert = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                                            .setTitle(R.string.dialog_conn_title)
                                            .setMessage(R.string.dialog_conn_body)
                                            .setPositiveButton(R.string.dialog_conn_retry, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    xmpp.forceStartXmpp();
                                                }
                                            }).create();
                                }
                                if (connectionAlert!=null) {
                                    if (!connectionAlert.isShowing()) {
                                        connectionAlert.show();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                xmpp.forceStartXmpp();
                            }
                            break;
                    }
                    invalidateOptionsMenu();
                }
            }
        });
    }



    /**
     * Status changes here are regInit to regWaitingSms, which shows the SMS field, and
     * regWaitingSms to regSmsResponse, which starts verification. XMPP is stopped first in both
     * cases. The stored account must be non-null.
     */
    @Override
    public void _xmppRegisterMessageSent(final int status) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                xmpp.stopXmpp();
                FragmentSignup fsu = (FragmentSignup) getSupportFragmentManager().findFragmentByTag(Def.ftag_accountSignUp);
                Account account = preferences.getAccount();
                switch (status) {
                    case Def.regInit:
                        // On regInit the main menu for the stored city is also requested before
                        // the status moves to regWaitingSms.
                        new MenuUpdate(context).requestUpdate(new MainMenu(preferences.getCity()));
                        account.setRegisterStatus(Def.regWaitingSms);
                        preferences.saveAccount(account);
                        if (fsu!=null) {if (fsu.isVisible()) fsu.showSmsField();}
                        break;
                    case Def.regWaitingSms:
                        // The code has been sent by this point, so the SMS receiver is released
                        // before verification starts.
                        stopSmsReceiver();
                        account.setRegisterStatus(Def.regSmsResponse);
                        preferences.saveAccount(account);
                        if (fsu!=null) {if (fsu.isVisible()) fsu.startVerification();}
                        break;
                }
            }
        });
    }


    /**
     * Sent messages update a visible chat. Unsent ones stay stored as unsent and are sent again at
     * the next login (XmppService).
     */
    @Override
    public void _xmppChatMessageSent(ChatMessage chatMessage) {
        if (chatMessage.isSent()) {
            ChatFragment chatFragment = (ChatFragment)getSupportFragmentManager().findFragmentByTag(Def.ftag_chat);
            if (chatFragment!=null) {
                if (chatFragment.isVisible()) {

                    chatFragment.messageSent(chatMessage);
                }
            }
        }
    }

    /**
     * A notification is used whenever the chat screen is missing or hidden. Posted to the main
     * looper because it changes the chat list.
     */
    @Override
    public void _xmppNewChatMessage(final ChatMessage chatMessage) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ChatFragment chatFragment = (ChatFragment)getSupportFragmentManager().findFragmentByTag(Def.ftag_chat);
                if (chatFragment!=null) {
                    if (chatFragment.isVisible()) {
                        chatFragment.newMessage(chatMessage);
                    } else {
                        new CreateChatNotification(context).createNotification(chatMessage);
                    }
                } else new CreateChatNotification(context).createNotification(chatMessage);
            }
        });
    }



    @Override
    public void _xmppMessageSent(final boolean isSent, final String req) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!isSent && req.equals(Def.action_register)) {
                }
            }
        });
    }

    @Override
    public void _xmppMessageReceived(String from, String msg) {
    }

    public void updateVCardComplete(){
        Toast.makeText(context, R.string.vcarduploadcomplete, Toast.LENGTH_LONG).show();
    }
    private void updateServicesAdapter()  {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                F_Services f_services = (F_Services)getSupportFragmentManager().findFragmentByTag(Def.ftag_serviceList);
                if (f_services!=null) {
                    if (f_services.isVisible()) {
                        setFServices();
                    }
                }

            }
        });
    }

    /**
     * Registers the receiver once per field value and returns true if it is already set. It
     * returns false when permission_sms is not granted or registration throws.
     */
    private boolean startSmsReceiver() {
        if (smsReceiver==null){
            if (!Vars.permissionGranted(Vars.permission_sms)) return false;
            smsReceiver = new WakefulBroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)) {
                        SmsMessage[] smsMessages;
                        // From KitKat the platform helper parses the messages; on older versions
                        // each raw PDU from the "pdus" extra is converted in turn.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            smsMessages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
                        } else {
                            smsMessages = new SmsMessage[10];
                            Object[] pdus = (Object[])intent.getExtras().get("pdus");
                            if (pdus != null) {
                                int i = 0;
                                for (Object pdu : pdus) {
                                    smsMessages[i++] = SmsMessage.createFromPdu((byte[])pdu);
                                }
                            }
                        }
                        // Each message is checked on its own. The body must split on ":" into
                        // exactly two parts, the first containing "foodnow" in any case and the
                        // second six characters long once trimmed. Example: "FoodNow: 123456"
                        // gives ["FoodNow", " 123456"], then "123456", which is accepted.
                        for (SmsMessage currentMessage : smsMessages) {
                            try {
                                String tmsg = currentMessage.getMessageBody();
                                String[] split = tmsg.split(Pattern.quote(":"));
                                if (split.length == 2) {
                                    String regcode = split[1].trim();
                                    if (split[0].toLowerCase().contains("foodnow")&&regcode.length()==6) {
                                        // Integer.valueOf throws on non-digits and the catch below
                                        // logs it, so only numeric codes reach sign-up; the screen
                                        // receives the trimmed string, so leading zeros are kept.
                                        Integer code = Integer.valueOf(regcode);
                                        if (code != null) {
                                            Snackbar.make(mainCoordinator, R.string.snack_sms_received, Snackbar.LENGTH_SHORT).show();
                                            FragmentSignup f = (FragmentSignup) getSupportFragmentManager().findFragmentByTag(Def.ftag_accountSignUp);
                                            if (f!=null){
                                                if (f.isVisible()) {
                                                    f.setSms(regcode);
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {e.printStackTrace();}

                        }
                    }
                }

            };
            // The filter uses Def.smsTelephony, and onReceive additionally compares the action
            // with SMS_RECEIVED_ACTION before parsing.
            IntentFilter intentFilter = new IntentFilter(Def.smsTelephony);
            try {
                // Context-wide registration rather than LocalBroadcastManager, because SMS
                // broadcasts come from the system; a failure is logged and reported as false.
                registerReceiver(smsReceiver, intentFilter);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }
    /**
     * Does nothing when no receiver is held; an unregister error is logged and the field is
     * cleared anyway, so later calls do nothing.
     */
    private void stopSmsReceiver() {
        if (smsReceiver!=null){
            try {
                unregisterReceiver(smsReceiver);
            } catch (Exception e){e.printStackTrace();}
            smsReceiver=null;
        }
    }


    /**
     * No request code is handled here; grants are recorded by permissions() when the activity
     * resumes after the system dialog.
     */
    @SuppressWarnings("NullableProblems")
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            default:
                break;
        }

    }




    @SuppressWarnings("UnusedParameters")
    public void setFServices() {

        updateToolbar(R.string.app_name, null);
        setFragment(new F_Services(), Def.ftag_serviceList);
    }

    /**
     * Replaces the one content container and tags the fragment for later findFragmentByTag
     * lookups. On API 21 and above the enter slide comes from the end edge going forward and from
     * the start edge after a back step, with AutoTransition for exit and reenter.
     * commitAllowingStateLoss allows the swap after the state is saved, and the options menu
     * rebuild is posted so it follows the commit.
     */
    private void setFragment(Fragment fragment, String fragmentid){
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            try {
                if (animationInverse) {

                    animationInverse = false;
                    Slide entertransition = new Slide(GravityCompat.START);
                    entertransition.setDuration(Def.anim_duration);
                    fragment.setEnterTransition(entertransition);
                } else {

                    Slide enterTransition = new Slide(GravityCompat.END);
                    enterTransition.setDuration(Def.anim_duration);
                    fragment.setEnterTransition(enterTransition);
                }
                AutoTransition returnTransition = new AutoTransition();
                returnTransition.setDuration(Def.anim_duration);
                fragment.setReenterTransition(returnTransition);
                AutoTransition exitTransition = new AutoTransition();
                exitTransition.setDuration(Def.anim_duration);
                fragment.setExitTransition(exitTransition);
                fragment.setAllowEnterTransitionOverlap(true);
                fragment.setAllowReturnTransitionOverlap(true);
            } catch (Exception e){e.printStackTrace();}
        }
        try {
            getSupportFragmentManager().beginTransaction().replace(R.id.main_fragment, fragment, fragmentid).commitAllowingStateLoss();

            // If the transaction throws, the catch skips this update, so the history does not
            // record a screen that was not shown.
            updateFragmentStack(fragmentid);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    invalidateOptionsMenu();
                }
            });
        } catch (Exception e){e.printStackTrace();}

    }

    /**
     * Same as the two-argument form, plus one string argument stored under bundleid for the
     * fragment to read.
     */
    private void setFragment(Fragment fragment, String fragmentid, String bundleid, String bundleinfo){
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            try {
                if (animationInverse) {

                    animationInverse = false;
                    Slide entertransition = new Slide(GravityCompat.START);
                    entertransition.setDuration(Def.anim_duration);
                    fragment.setEnterTransition(entertransition);
                } else {

                    Slide enterTransition = new Slide(GravityCompat.END);
                    enterTransition.setDuration(Def.anim_duration);
                    fragment.setEnterTransition(enterTransition);
                }
                AutoTransition returnTransition = new AutoTransition();
                returnTransition.setDuration(Def.anim_duration);
                fragment.setReenterTransition(returnTransition);
                AutoTransition exitTransition = new AutoTransition();
                exitTransition.setDuration(Def.anim_duration);
                fragment.setExitTransition(exitTransition);
                fragment.setAllowEnterTransitionOverlap(true);
                fragment.setAllowReturnTransitionOverlap(true);
            } catch (Exception e){e.printStackTrace();}
        }
        try {
            Bundle bundle = new Bundle();
            bundle.putString(bundleid, bundleinfo);
            fragment.setArguments(bundle);

            getSupportFragmentManager().beginTransaction().replace(R.id.main_fragment, fragment, fragmentid).commitAllowingStateLoss();

            updateFragmentStack(fragmentid);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    invalidateOptionsMenu();
                }
            });
        } catch (Exception e){e.printStackTrace();}

    }
    /**
     * Same again with two string arguments; setFoodItem uses it for the parent id and the food id.
     */
    private void setFragment(Fragment fragment, String fragmentid, String bundleid, String bundleinfo, String bundleid2, String bundleinfo2){
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            try {
                if (animationInverse) {

                    animationInverse = false;
                    Slide entertransition = new Slide(GravityCompat.START);
                    entertransition.setDuration(Def.anim_duration);
                    fragment.setEnterTransition(entertransition);
                } else {

                    Slide enterTransition = new Slide(GravityCompat.END);
                    enterTransition.setDuration(Def.anim_duration);
                    fragment.setEnterTransition(enterTransition);
                }
                AutoTransition returnTransition = new AutoTransition();
                returnTransition.setDuration(Def.anim_duration);
                fragment.setReenterTransition(returnTransition);
                AutoTransition exitTransition = new AutoTransition();
                exitTransition.setDuration(Def.anim_duration);
                fragment.setExitTransition(exitTransition);
                fragment.setAllowEnterTransitionOverlap(true);
                fragment.setAllowReturnTransitionOverlap(true);
            } catch (Exception e){e.printStackTrace();}
        }
        try {
            Bundle bundle = new Bundle();
            bundle.putString(bundleid, bundleinfo);
            bundle.putString(bundleid2, bundleinfo2);
            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().replace(R.id.main_fragment, fragment, fragmentid).commitAllowingStateLoss();

            updateFragmentStack(fragmentid);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    invalidateOptionsMenu();
                }
            });
        } catch (Exception e){e.printStackTrace();}
    }

    /**
     * Each id is a fragment tag, and the list is the only record of navigation, because replace()
     * is never added to the FragmentManager back stack. ftag_menus is always appended, so each
     * nested menu level is its own back step. Any other id is moved to the top, so it appears
     * once. Example: [categories, mainmenu, meals] plus mainmenu gives [categories, meals, mainmenu].
     */
    private void updateFragmentStack(String fragmentid) {
        switch (fragmentid){
            case Def.ftag_menus:fragmentIdStackList.add(fragmentid);break;
            default:
                // Non-menu ids are kept unique, so at most one earlier copy exists and it is
                // removed before the append.
                if (fragmentIdStackList.contains(fragmentid)) {
                    int position = fragmentIdStackList.indexOf(fragmentid);
                    fragmentIdStackList.remove(position);
                }
                fragmentIdStackList.add(fragmentid);
                break;
        }
    }

    /**
     * Top of the history, or "" when it is empty, so the switch statements on it never receive
     * null.
     */
    private String getActualFragment() {
        return !fragmentIdStackList.isEmpty() ? fragmentIdStackList.get(fragmentIdStackList.size()-1) : "";
    }

    /**
     * Entry just under the top, or null with fewer than two entries. Example: [categories, resume,
     * map] gives resume.
     */
    private String getLastFragment() {
        return !fragmentIdStackList.isEmpty() && fragmentIdStackList.size()!=1 ? fragmentIdStackList.get(fragmentIdStackList.size()-2) : null;
    }

    /**
     * Pops the current screen and rebuilds the new top from scratch through its setter, which
     * re-adds the same tag, using lastMealId or lastComboid where an id is needed. Example:
     * [categories, mainmenu, meals] pops to [categories, mainmenu], then setFMainMenu(null)
     * rebuilds the main menu without the category filter it had. An empty history ends the task
     * with finishAffinity.
     */
    private void setLastFragment() {
        animationInverse = true;
        if (fragmentIdStackList.size()==0) finishAffinity();
        else {
            fragmentIdStackList.remove(fragmentIdStackList.size() - 1);
            if (fragmentIdStackList.size()==0) finishAffinity();
            else {
                invalidateOptionsMenu();
                switch (fragmentIdStackList.get(fragmentIdStackList.size() - 1)) {
                    case Def.ftag_accountSignUp:
                        setFSignUp();
                        break;
                    // For a menu the id to reopen comes from menuidStackList, not from this
                    // history.
                    case Def.ftag_menus:
                        setLastMenu();
                        break;
                    case Def.ftag_meals:
                        setFMeals(lastMealId);
                        break;
                    case Def.ftag_shoppingCart:
                        setF_ShoppingCart("");
                        break;
                    case Def.ftag_map:
                        setFMap();
                        break;
                    case Def.ftag_mainmenu:
                        setFMainMenu(null);
                        break;
                    case Def.ftag_combo:
                        setFCombo(lastComboid);
                        break;
                    case Def.ftag_serviceList:
                        setFServices();
                        break;
                    case Def.ftag_resume:
                        setF_Resume();
                        break;
                    case Def.ftag_categories:
                        setFCategories();
                        break;
                    // An id with no case here, such as ftag_chat, ftag_rating, ftag_food or ftag_restaurantpromos,
                    // closes the app when the user returns to it. A new screen needs its own case.
                    default:
                        finishAffinity();
                        break;
                }
            }
        }

    }



    private void addToMenuStack (String parentid) {
        menuidStackList.add(parentid);
    }

    // Drops the current menu and returns the previous one; ftag_mainmenu stands for the main menu, "" for an empty stack
    private String getLasMenuIdFromStack() {
        // Worked example: [A, B, C] drops C, returns B and leaves [A]. B is removed too because
        // setFMenu pushes it again. [C] drops C and returns ftag_mainmenu. An empty stack returns "".
        String parentid=Def.ftag_mainmenu;
        int size = menuidStackList.size();
        if (size>0) {
            menuidStackList.remove(size-1);
            size = menuidStackList.size();
            if (size>0) {
                parentid = menuidStackList.get(size - 1);
                menuidStackList.remove(size - 1);
            }
        } else return "";
        return parentid;
    }


    /**
     * An empty menu stack ends the task; ftag_mainmenu from getLasMenuIdFromStack means no earlier
     * menu remains, so the main menu opens with null rids.
     */
    private void setLastMenu() {
        animationInverse = true;
        String menuid = getLasMenuIdFromStack();

        if (menuid.equals("")) finishAffinity();
        else if(menuid.equals(Def.ftag_mainmenu)) {
            setFMainMenu(null);
        }
        else setFMenu(menuid);
    }

    @Override
    public void _FFoodSetLastFragment() {
        setLastFragment();
    }


    /**
     * Opens the save sheet with the edited meal as JSON, and stores it so the save or cancel
     * callback can dismiss it.
     */
    @Override
    public void _FFoodSaveUserMeal(MealObject mealObject) {
        bottomSheetDialogFragment = new BottomSheetSaveItem();
        Bundle bundle = new Bundle();
        bundle.putString(Def.bundle_mealobject, GsonF.serializeMealObject(mealObject));
        bottomSheetDialogFragment.setArguments(bundle);
        bottomSheetDialogFragment.show(getSupportFragmentManager(), Def.ftag_bottomSheetTag);


    }

    /**
     * Closes the spinner opened by _AComboSelectCombo.
     */
    @Override
    public void _fcomboLoadComplete() {
        dismissProgressDialog();
    }

    /**
     * A combo error leaves the screen through the history, without the dummy push that back from
     * meals does.
     */
    @Override
    public void _fcomboError() {
        setLastFragment();
    }

    /**
     * Adds the combo under the current restaurant id, so Vars.restaurant must be set, then leaves
     * the combo screen.
     */
    @Override
    public void _fcomboAddToCart(Combo combo) {
        //ADD THIS TO THE SHOPPING CART
        cartFunctions.addCombo(combo,Vars.restaurant.getId());

        setLastFragment();
    }

    /**
     * The spinner is shown first and the screen swap is posted to the main looper, so the dialog
     * is up while the combo screen loads; _fcomboLoadComplete closes it.
     */
    @Override
    public void _AComboSelectCombo(final String comboid) {
        createProgressDialog(getString(R.string.loading),getString(R.string.loadingcombo));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                setFCombo(comboid);
            }});
    }

    /**
     * Pushes "dummy" on the menu stack so a later return to a menu through setLastMenu drops it
     * first, the same trick onBackPressed uses for meals.
     */
    private void setFCombo(String comboid) {
        updateToolbar(R.string.app_name,null);
        setFragment(new FComboSelector(), Def.ftag_combo,Def.bundle_comboid, comboid);
        lastComboid = comboid;
        addToMenuStack("dummy");
    }

    private void setFRestaurantPromos() {
        if (Vars.restaurant!=null){
            if (Vars.restaurant.getOffers()!=null&&Vars.restaurant.getOffers().size()>0) {
                setFragment(new FRestaurantPromos(), Def.ftag_restaurantpromos);
            }
        }
    }


    /**
     * Does nothing when no restaurant is selected; the sheet is shown with no arguments.
     */
    private void setFRestaurantInfo() {
        if (Vars.restaurant!=null){
            bottomSheetDialogFragment = new BottomSheetRestaurantInfo();
            bottomSheetDialogFragment.show(getSupportFragmentManager(), Def.ftag_bottomSheetTag);
        }
    }

    private void setFDatosFiscales(){
        bottomSheetDialogFragment = new BottomSheetDatosFiscales();
        bottomSheetDialogFragment.show(getSupportFragmentManager(), Def.ftag_bottomSheetTag);
    }

    /**
     * Only closes the sheet; the filled data is not stored by this method.
     */
    @Override
    public void _datosFiscalesFilled(DatosFiscales datosFiscales) {
        bottomSheetDialogFragment.dismissAllowingStateLoss();
    }

    /**
     * Reuses a showing dialog by changing its texts, so repeated calls do not stack spinners;
     * otherwise a new one is built that back can cancel but a touch outside cannot.
     */
    private void createProgressDialog(String title, String msg) {
        if (progressDialog!=null && progressDialog.isShowing()) {
            progressDialog.setTitle(title);
            progressDialog.setMessage(msg);
        } else {
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(title);
            progressDialog.setMessage(msg);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setIcon(R.mipmap.ic_launcher);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }

    public void dismissProgressDialog() {
        if (progressDialog!=null && progressDialog.isShowing()) progressDialog.dismiss();
    }


    /**
     * Gives fragments the Xmpp instance this activity created in onCreate instead of each building
     * its own.
     */
    @Override
    public Xmpp _getXmpp() {
        return xmpp;
    }
    /**
     * Each placed service gets a server id request and is saved before the services list opens;
     * the screen change is posted to the main looper.
     */
    @Override
    public void _ResumeComplete(List<Service> services) {
        for (Service service : services) {
            xmpp.requestServerID(service);
            preferences.updateService(service);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                setFServices();
            }
        });
    }
    @Override
    public void _ResumeReturn() {
        onBackPressed();
    }
    @Override
    public void _ResumeShowMap() {
        setFMap();
    }
    /**
     * Runs on the main looper and replaces the pending entry with the same restaurant; an update
     * whose restaurant is not in pendingServices is dropped.
     */
    @Override
    public void _ResumeUpdateService(final Service service) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                int servicesIndex = -1;
                for (int i = 0; i < pendingServices.size(); i++){
                    Service fromList = pendingServices.get(i);
                    if (fromList.getRestaurant().equals(service.getRestaurant())) {
                        servicesIndex = i;
                        break;
                    }
                }
                if (servicesIndex!=-1)
                    pendingServices.set(servicesIndex, service);
            }
        });
    }
    @Override
    public void _ResumeShowShoppingCart(String rid) {
        setF_ShoppingCart(rid);
    }

    @Override
    public void _FMealFinish() {
    }

    @Override
    public void _FMealGoToResume() {
        setF_Resume();
    }


    public void _FMeal_invalidateOptionsMenu(){
        invalidateOptionsMenu();
    }

    @Override
    public void _CartError() {
        onBackPressed();
    }

    /**
     * Shown under the ftag_bottomSheetService tag instead of the shared sheet tag, with the
     * service as JSON; the menu is invalidated after showing it.
     */
    @Override
    public void _FServicesShowServiceInfo(Service service) {
        bottomSheetDialogFragment = new BottomSheetServiceInfo();
        Bundle bundle = new Bundle();
        bundle.putString(Def.bundle_bottomsheet, GsonF.serializeService(service));
        bottomSheetDialogFragment.setArguments(bundle);
        bottomSheetDialogFragment.show(getSupportFragmentManager(), Def.ftag_bottomSheetService);
        invalidateOptionsMenu();
    }

    @Override
    public void _FMenuGoToResume() {
        setF_Resume();
    }

    @Override
    public void _FMainMenuGoToResume() {
        setF_Resume();
    }

    /**
     * Any earlier receiver is unregistered first, so repeated opens of the summary keep a single
     * registration; each "ddc" broadcast reloads map information on a visible summary screen.
     */
    private void registerDistanceBroadcastReceiver() {
        try {if (distanceBroadcastReceiver!=null) LocalBroadcastManager.getInstance(this).unregisterReceiver(distanceBroadcastReceiver);} catch (Exception e) {e.printStackTrace();}
        distanceBroadcastReceiver = new WakefulBroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ResumeFragment resumeFragment = (ResumeFragment) getSupportFragmentManager().findFragmentByTag(Def.ftag_resume);
                if (resumeFragment!=null) {
                    if (resumeFragment.isVisible())
                        resumeFragment.loadMapInformation();
                }
            }
        };
        IntentFilter iF = new IntentFilter("ddc");
        try {LocalBroadcastManager.getInstance(this).registerReceiver(distanceBroadcastReceiver, iF);} catch (Exception e) {e.printStackTrace();}
    }


    /**
     * An address with a non-empty id becomes the account address and the relevant screen
     * refreshes. An address without one opens the complete-address sheet with the address as JSON
     * and the default-location flag.
     */
    @Override
    public void _mapSelectedAddress(boolean isDefaultLocation, AddressObj addrObject) {
        if (addrObject.getAddrId()!=null&&!addrObject.getAddrId().equals("")) {
            Account account = preferences.getAccount();
            account.setAddress(addrObject);
            preferences.saveAccount(account);
            ResumeFragment rf = (ResumeFragment) getSupportFragmentManager().findFragmentByTag(Def.ftag_resume);
            if (rf!=null && rf.isVisible()) {
                rf.loadMapInformation();
            }
            else {
                // If the summary is hidden but lies just under the current screen, it reopens.
                // Example: [categories, resume, map] gives resume, and setF_Resume moves it on
                // top: [categories, map, resume]. Otherwise a visible map reloads its list.
                String lastFragment = getLastFragment();
                if (lastFragment!=null && lastFragment.equals(Def.ftag_resume)) setF_Resume();
                else {
                    Map map = (Map)getSupportFragmentManager().findFragmentByTag(Def.ftag_map);
                    if (map!=null) {
                        if (map.isVisible()){ map.reloadRecyclerView();}
                    }
                }
            }
        } else {
            bottomSheetDialogFragment = new BottomSheetCompleteAddress();
            Bundle bundle = new Bundle();
            String addressString = GsonF.getStringFromAddressObj(addrObject);
            bundle.putString(Def.bundle, addressString);
            bundle.putBoolean(Def.bundle_bool, isDefaultLocation);
            bottomSheetDialogFragment.setArguments(bundle);
            bottomSheetDialogFragment.show(getSupportFragmentManager(), Def.ftag_bottomSheetTag);
        }
    }

    @Override
    public void _addrUpdated(String addressString) {

    }


    /**
     * Saves the completed address as the account address, appends it to the stored list, then
     * reuses _mapSelectedAddress with isDefaultLocation false; that call takes the saved branch
     * only if the address has a non-empty id, otherwise the complete-address sheet opens again.
     */
    @Override
    public void _bsa_save(AddressObj addrObject) {
        if (bottomSheetDialogFragment!=null) bottomSheetDialogFragment.dismissAllowingStateLoss();
        if (addrObject!=null) {
            Account account = preferences.getAccount();
            account.setAddress(addrObject);
            preferences.saveAccount(account);
            List<AddressObj> addrList = preferences.getAddressList();
            addrList.add(addrObject);
            preferences.saveAddressList(addrList);
            _mapSelectedAddress(false, addrObject);
        }

    }


    /**
     * type_categories clears the history and rebuilds a visible categories screen; type_cities
     * pushes the stored city list into a visible sign-up screen. Both are ignored when their
     * screen is missing or hidden.
     */
    private void registerBroadcastReceiver() {
        broadcastReceiver = new WakefulBroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case Def.type_categories:
                        FCategories fCategories = (FCategories) getSupportFragmentManager().findFragmentByTag(Def.ftag_categories);
                        if (fCategories!=null) {
                            if (fCategories.isVisible()) {
                                fragmentIdStackList.clear();
                                setFCategories();
                            }
                        }
                        break;
                    case Def.type_cities:
                        FragmentSignup f = (FragmentSignup) getSupportFragmentManager().findFragmentByTag(Def.ftag_accountSignUp);
                        if (f!=null) {
                            if (f.isVisible()) f.updateCitiesList(preferences.retreiveCities());
                        }
                        break;
                }
            }
        };
        IntentFilter iF = new IntentFilter();
        iF.addAction(Def.type_categories);
        iF.addAction(Def.type_cities);
        try {LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, iF);} catch (Exception e) {e.printStackTrace();}
    }
    /**
     * Restaurant ids for the category come from Vars.ridsincat and are turned into a JSON string
     * for the main menu's arguments.
     */
    @Override
    public void _ACategoriesSelected(String category) {
        setFMainMenu(GsonF.serializeStringList(Vars.ridsincat.get(category)));
    }

    /**
     * Cached categories rebuild the screen at once. Otherwise they are downloaded and the type_categories broadcast
     * triggers the rebuild.
     */
    @Override
    public void _ACategoriesReload() {
        List<String> categorys = preferences.getCategories();
        if (categorys!=null && categorys.size()>0) {
            fragmentIdStackList.clear();
            setFCategories();
        } else {
            filesFunctions.downloadCategories();
        }

    }


    /**
     * Closes the service sheet and opens the rating screen with the service sid; _rateCallback
     * later clears the history.
     */
    @Override
    public void _bsServiceRate(String sid) {
        bottomSheetDialogFragment.dismissAllowingStateLoss();
        setFragment(new FRating(),Def.ftag_rating,Def.bundle, sid);

    }

    /**
     * Asks the server for an id for the service before closing the sheet.
     */
    @Override
    public void _bsRequestService(Service service) {
        xmpp.requestServerID(service);
        bottomSheetDialogFragment.dismissAllowingStateLoss();
    }

    @Override
    public void _bsDismiss() {
        bottomSheetDialogFragment.dismissAllowingStateLoss();
    }

    /**
     * Stores the rating, finds the service with the same sid and logs it twice: a compact list for
     * the service log and a star text for the admin message. Example: {Foodnow=5, Food=4} in that
     * order gives "Foodnow:5,Food:4" and the lines "Foodnow: ★★★★★" and "Food: ★★★★". A 5 under
     * key "Foodnow" makes the store prompt possible.
     */
    @Override
    public void _rateCallback(Rating rating) {
        boolean shouldRequestRating = false;
        preferences.storeRating(rating);
        GsonF.serializeRating(rating);
        List<Service> services = preferences.retreiveServices();
        for(Service service : services){
            if (service.getSid().equals(rating.getSid())) {
                String ratestrformat = "Calificación: " + rating.getSid()+"\n";
                ratestrformat += "Fecha: " + rating.getDate()+"\n";
                String ratestr = "";
                for (String rateKey : rating.getRate().keySet()) {
                    if (rateKey.equals("Foodnow")) if (rating.getRate().get(rateKey)==5) shouldRequestRating = true;
                    ratestr += rateKey + ":" + String.valueOf(rating.getRate().get(rateKey))+",";
                    ratestrformat += rateKey + ": ";
                    for (int i = 0; i < rating.getRate().get(rateKey); i++) {
                        ratestrformat += "★";
                    }
                    ratestrformat += "\n";
                }
                // Drops the trailing comma left by the loop.
                ratestr = ratestr.substring(0, ratestr.length()-1);
                service.logAppend(Def.keylog_rate, ratestr);
                service.logAppend(Def.log_serviceComplete);
                preferences.updateService(service);
                xmpp.requestServerUpdateService(service, Def.log_serviceComplete);
                xmpp.sendXmppMessage(Def.xmpp_admin_acc,ratestrformat, "midrate_format");
                break;
            }
        }
        // History is cleared and categories shown whether or not a service matched the sid.
        fragmentIdStackList.clear();
        setFCategories();

        // The prompt needs a 5 for "Foodnow" and no stored setRated flag; tapping its button
        // stores the flag before leaving the app.
        if (shouldRequestRating&& !preferences.alreadyRated()){
            new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                    .setTitle(R.string.ratingdialog_title)
                    .setMessage(R.string.ratingdialog_body)
                    .setPositiveButton(R.string.ratingdialog_posb, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            preferences.setRated();
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // The market URI opens the store app; when no app handles it,
                            // ActivityNotFoundException triggers the web page fallback for the
                            // same package.
                            try {
                                intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                                startActivity(intent);

                            } catch (ActivityNotFoundException anf) {
                                anf.printStackTrace();
                                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                                startActivity(intent);
                            } catch (Exception exception){
                                exception.printStackTrace();
                            }
                        }
                    })
                    .create().show();
        }





    }


    /**
     * Forces XMPP up and opens categories without clearing the history.
     */
    @Override
    public void _registerComplete() {
        xmpp.forceStartXmpp();
        setFCategories();
    }

    /**
     * Starts listening for the verification SMS; a snackbar tells the user when the receiver
     * cannot be registered, such as without SMS permission.
     */
    @Override
    public void _registerStart() {
        if (!startSmsReceiver()) {Snackbar.make(mainCoordinator, R.string.snack_sms_cant_register, Snackbar.LENGTH_LONG).show();}
    }

    /**
     * Same refresh as the first start in selectStartFragment, but here MenuUpdate runs on the
     * calling thread.
     */
    @Override
    public void _updateMenu() {
        MainMenu mainMenu = preferences.getMainMenu();
        mainMenu.setCity(preferences.getCity());
        new MenuUpdate(context).requestUpdate(mainMenu);
        filesFunctions.downloadRatingKeys();
        filesFunctions.downloadPaymentMethods(preferences.getCity());
    }

    /**
     * The stored city is appended before a visible map searches the address. Example: "Main St 5"
     * with city X becomes "Main St 5, X".
     */
    @Override
    public void _bshInputAddress(String addressString) {
        bottomSheetDialogFragment.dismissAllowingStateLoss();
        Map mapAddress = (Map) getSupportFragmentManager().findFragmentByTag(Def.ftag_map);
        if (mapAddress!=null){if (mapAddress.isVisible()) {
            mapAddress.inputAddress(addressString+", "+preferences.getCity());
        }}
    }


    /**
     * Any stored sheet is closed first with a plain dismiss. With a service the chat opens with a
     * prefilled message: an empty sid refers to an unfinished service by its local id, otherwise
     * the sid is quoted.
     */
    @Override
    public void setChatFragment(Service service) {
        if (bottomSheetDialogFragment!=null) bottomSheetDialogFragment.dismiss();

        invalidateOptionsMenu();
        if (service!=null) {
            String msg = "";
            if (service.getSid().equals("")) {
                msg = "Tengo un servicio sin completar " + service.getId();
            } else {
                msg = "Tengo problemas con el servicio " + service.getSid();
            }
            setFragment(new ChatFragment(), Def.ftag_chat, Def.bundle, msg);
        } else setFragment(new ChatFragment(), Def.ftag_chat);
    }




}
