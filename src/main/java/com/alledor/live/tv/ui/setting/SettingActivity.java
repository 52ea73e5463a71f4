/*
 * Shows a settings screen with the app version, a welcome line and a vertical list of tappable
 * rows, each built from an icon string, a title string and an optional action. initData fills the
 * two text views and then calls addSettingItems, which adds six rows in a fixed order through
 * addSettingItem. Each row's action is a small zero-argument function wrapped in
 * ItemClickListener. Views are found through findCachedView, which keeps a per-activity map from
 * id to view. The actions open external pages, compose an email or launch a share chooser, through
 * IntentUtils and shareApp.
 */
package com.alledor.live.tv.ui.setting;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatTextView;

import com.balysv.materialripple.MaterialRippleLayout;
import app.core.presenter.BasePresenter;
import com.live.tv.app.common.util.IntentUtils;
import app.ui.base.MovieBaseActivity;
import com.safedk.android.utils.Logger;
import com.shared.lib.utils.ApplicationUtils;
import com.library.base.utils.TextFilter;
import com.alledor.live.tv.R;

import java.util.HashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Supplies the layout, root layout and loading view hooks of MovieBaseActivity; the setting rows
 * are created in code when initData runs.
 */
public final class SettingActivity extends MovieBaseActivity {
    /**
     * Created lazily by findCachedView; maps a boxed view id to the view found for it, and may
     * hold null for an id missing from the layout.
     */
    public HashMap viewCache;

    // Logs the call, then starts the activity only when an intent is given.
    public static void startActivityLogged(Activity activity, Intent intent) {
        // Logs a fixed marker line before every start request, even when the intent is null and
        // nothing is started.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    @Override
    public int getLayoutResource() {
        // The ids looked up in this class must exist in this layout; for mTvVersion and
        // mTvInfoSetting, the not-null checks in initData throw if one is missing.
        return R.layout.activity_setting;
    }

    @Override
    public void initData() {
        super.initData();
        setupToolbar(0, true);
        setToolbarTitle(R.string.title_settings);
        TextView textView = (AppCompatTextView) findCachedView(R.id.mTvVersion);
        Intrinsics.checkNotNullExpressionValue(textView, "this.mTvVersion");
        String string = getString(R.string.format_version);
        Intrinsics.checkNotNullExpressionValue(string, "getString(R.string.format_version)");
        // format_version gets a single argument, the version name; if the resource has more
        // placeholders than that, String.format throws.
        String format = String.format(string, ApplicationUtils.INSTANCE.getVersionName(this));
        Intrinsics.checkNotNullExpressionValue(format, "java.lang.String.format(format, *args)");
        textView.setText(format);
        TextView textView2 = (AppCompatTextView) findCachedView(R.id.mTvInfoSetting);
        Intrinsics.checkNotNullExpressionValue(textView2, "this.mTvInfoSetting");
        // The welcome line fills format_info_welcome with the app name in the same way.
        String string2 = getString(R.string.format_info_welcome);
        Intrinsics.checkNotNullExpressionValue(string2, "getString(R.string.format_info_welcome)");
        String format2 = String.format(string2, getString(R.string.app_name));
        Intrinsics.checkNotNullExpressionValue(format2, "java.lang.String.format(format, *args)");
        textView2.setText(format2);
        // Rows are appended only after the header texts are set; nothing here clears
        // mLayoutSetting, so a second initData call would append a second set of six rows.
        addSettingItems();
    }

    @Override
    public void showLoadingView() {
        // Does nothing when there is no presenter; otherwise it hands the presenter the container
        // layout together with true.
        BasePresenter presenter = getPresenter();
        if (presenter != null) {
            presenter.showLoading((RelativeLayout) findCachedView(R.id.mLayoutContainer), true);
        }
    }

    @Override
    public RelativeLayout getRootLayout() {
        // The same container that showLoadingView passes to the presenter, taken from the view
        // cache.
        return (RelativeLayout) findCachedView(R.id.mLayoutContainer);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Finishes rather than navigating to a parent; returning true marks the up event as
        // handled.
        finish();
        return true;
    }

    // Looks a view up once and keeps it by id.
    public View findCachedView(int id) {
        // The map is created on first use, so the first lookup of an id costs one findViewById
        // call and later lookups are served from the map.
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(id));
        // A null entry counts as a miss, so an id absent from the layout is searched again on
        // every call and null is stored again.
        if (view == null) {
            view = findViewById(id);
            this.viewCache.put(Integer.valueOf(id), view);
        }
        return view;
    }

    /**
     * Inflates one row into mLayoutSetting; rows appear in the order of the calls. iconRes names a
     * string whose text is parsed as HTML and shown in the mImgIcon text view.
     */
    public final void addSettingItem(@StringRes int iconRes, @StringRes int titleRes, Function0<Unit> action) {
        // Inflating against the list without attaching gives the row the list's layout params
        // type; the row is attached below with full width and wrapped height.
        View inflate = LayoutInflater.from(this).inflate(R.layout.item_setting, (LinearLayout) findCachedView(R.id.mLayoutSetting), false);
        Intrinsics.checkNotNullExpressionValue(inflate, "LayoutInflater.from(this…his.mLayoutSetting,false)");
        TextView textView = (AppCompatTextView) inflate.findViewById(R.id.mImgIcon);
        Intrinsics.checkNotNullExpressionValue(textView, "mView.mImgIcon");
        String string = getString(iconRes);
        Intrinsics.checkNotNullExpressionValue(string, "getString(iconRes)");
        textView.setText(TextFilter.INSTANCE.fromHtml(string));
        ((AppCompatTextView) inflate.findViewById(R.id.mTvTitle)).setText(titleRes);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        ((LinearLayout) findCachedView(R.id.mLayoutSetting)).addView(inflate, layoutParams);
        // With an action, the whole mLayoutItem area becomes clickable and the method returns
        // here, so the chevron and ripple stay visible.
        if (action != null) {
            inflate.findViewById(R.id.mLayoutItem).setOnClickListener(new ItemClickListener(action));
            return;
        }
        // Without an action the row only displays: no click listener is set, and the chevron and
        // ripple layer are taken out of layout with GONE.
        TextView textView2 = (AppCompatTextView) inflate.findViewById(R.id.mImgChevron);
        Intrinsics.checkNotNullExpressionValue(textView2, "mView.mImgChevron");
        textView2.setVisibility(View.GONE);
        MaterialRippleLayout materialRippleLayout = (MaterialRippleLayout) inflate.findViewById(R.id.mLayoutRippleBt);
        Intrinsics.checkNotNullExpressionValue(materialRippleLayout, "mView.mLayoutRippleBt");
        materialRippleLayout.setVisibility(View.GONE);
    }

    /**
     * Builds six rows in display order: rate, share, contact, follow, privacy policy and terms.
     * Each action is a local Lambda subclass of arity 0 whose invoke runs perform and returns
     * Unit, as Function0 requires.
     */
    public final void addSettingItems() {
        final class RateAction extends Lambda implements Function0 {
            public RateAction() {
                super(0);
            }

            @Override
            public Object invoke() {
                perform();
                return Unit.INSTANCE;
            }

            public final void perform() {
                // Builds the store listing address by putting this app's package name into the %s
                // slot (the same address that shareApp shares) and opens it through IntentUtils.
                String url = String.format("https://play.google.com/store/apps/details?id=%s",
                        SettingActivity.this.getPackageName());
                Intrinsics.checkNotNullExpressionValue(url, "java.lang.String.format(format, *args)");
                IntentUtils.INSTANCE.openUrl(SettingActivity.this, url);
            }
        }
        addSettingItem(R.string.icon_heart, R.string.title_rate_me, new RateAction());
        final class ShareAction extends Lambda implements Function0 {
            public ShareAction() {
                super(0);
            }

            @Override
            public Object invoke() {
                perform();
                return Unit.INSTANCE;
            }

            public final void perform() {
                // Delegates to shareApp, which builds and starts the chooser.
                SettingActivity.this.shareApp();
            }
        }
        addSettingItem(R.string.icon_share, R.string.title_menu_share, new ShareAction());
        final class EmailAction extends Lambda implements Function0 {
            public EmailAction() {
                super(0);
            }

            @Override
            public Object invoke() {
                perform();
                return Unit.INSTANCE;
            }

            public final void perform() {
                // The subject is the app name and the contact title joined by a space, a dash and
                // a space; the recipient is fixed and the body is empty.
                String subject = SettingActivity.this.getString(R.string.app_name) + " - "
                        + SettingActivity.this.getString(R.string.title_contact_us);
                IntentUtils.INSTANCE.sendEmail(SettingActivity.this, "contact@site.example", subject, "");
            }
        }
        addSettingItem(R.string.icon_email, R.string.title_contact_us, new EmailAction());
        final class FacebookAction extends Lambda implements Function0 {
            public FacebookAction() {
                super(0);
            }

            @Override
            public Object invoke() {
                perform();
                return Unit.INSTANCE;
            }

            public final void perform() {
                // Opens a fixed external page through IntentUtils.openUrl.
                IntentUtils.INSTANCE.openUrl(SettingActivity.this, "https://www.facebook.com/ExamplePage");
            }
        }
        addSettingItem(R.string.icon_facebook, R.string.title_follow_us, new FacebookAction());
        final class PolicyAction extends Lambda implements Function0 {
            public PolicyAction() {
                super(0);
            }

            @Override
            public Object invoke() {
                perform();
                return Unit.INSTANCE;
            }

            public final void perform() {
                // The privacy and terms rows each open only their own fixed address; changing a
                // destination means changing its string here.
                IntentUtils.INSTANCE.openUrl(SettingActivity.this, "http://site.example/privacy_policy.html");
            }
        }
        addSettingItem(R.string.icon_policy, R.string.title_privacy_policy, new PolicyAction());
        final class TermsAction extends Lambda implements Function0 {
            public TermsAction() {
                super(0);
            }

            @Override
            public Object invoke() {
                perform();
                return Unit.INSTANCE;
            }

            public final void perform() {
                IntentUtils.INSTANCE.openUrl(SettingActivity.this, "https://site.example/privacy-policy.html");
            }
        }
        addSettingItem(R.string.icon_term, R.string.title_term_of_use, new TermsAction());
    }

    /**
     * Shares a text message, not a file: info_share_app gets two arguments, the app name and then
     * the store address, so its placeholders must follow that order.
     */
    public final void shareApp() {
        String url = String.format("https://play.google.com/store/apps/details?id=%s", getPackageName());
        Intrinsics.checkNotNullExpressionValue(url, "java.lang.String.format(format, *args)");
        String string = getString(R.string.info_share_app);
        Intrinsics.checkNotNullExpressionValue(string, "getString(R.string.info_share_app)");
        String format = String.format(string, getString(R.string.app_name), url);
        Intrinsics.checkNotNullExpressionValue(format, "java.lang.String.format(format, *args)");
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/*");
        intent.putExtra(Intent.EXTRA_TEXT, format);
        // createChooser never returns null, so the logged helper always starts this chooser.
        SettingActivity.startActivityLogged(this, Intent.createChooser(intent, getString(R.string.title_menu_share)));
    }
}
