/*
 * Maps the app's threat state, kept in App.settings(), to themes, colors and tints, and restyles
 * activities to match. The applyXTheme methods first store their state in settings and then color
 * the root background, status bar, action bar and the given tint views, so applying a theme also
 * changes what later reads of the state return. The icon helpers wrap drawables with
 * DrawableCompat and tint them with colors resolved from theme attributes. The last methods map
 * the stored "light"/"dark" setting to style ids.
 */
package com.privenex.security.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ImageViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.privenex.security.App;
import com.privenex.security.R;
import com.privenex.security.model.ThreatInfo;
import com.privenex.taflib.helpers.ThemeHelper;

import java.util.List;

public class UiUtil {

    /**
     * Call this before the activity inflates its views, since setTheme does not restyle views that
     * already exist. Any state other than warning or danger, including safe or unknown values,
     * gets the plain light style.
     */
    public static void applyTheme(Activity activity){

        int threatState = App.settings().getThreatState();

        if(threatState==ThreatInfo.STATE_WARNING){
            activity.setTheme(R.style.AppTheme_Light_Warning);
        }else if(threatState==ThreatInfo.STATE_DANGER){
            activity.setTheme(R.style.AppTheme_Light_Danger);
        }else {
            activity.setTheme(R.style.AppTheme_Light);
        }
    }

    /**
     * Uses the same mapping as applyTheme(Activity), but returns a wrapper, so theme attributes
     * can be resolved without changing any activity.
     */
    public static ContextThemeWrapper getAppThemedContext(Context context){

        int threatState = App.settings().getThreatState();
        
        int themeId = R.style.AppTheme_Light;
        if(threatState==ThreatInfo.STATE_WARNING){
            themeId = R.style.AppTheme_Light_Warning;
        }else if(threatState==ThreatInfo.STATE_DANGER){
            themeId = R.style.AppTheme_Light_Danger;
        }else {
            themeId = R.style.AppTheme_Light;
        }
       return new ContextThemeWrapper(context,themeId);

    }

    /**
     * An unknown state keeps color 0, which as ARGB is fully transparent.
     */
    public static int getTintColor(Context context){

        int threatState = App.settings().getThreatState();

        int color =0;
        if(threatState == ThreatInfo.STATE_SAFE){
            color = (ResourcesCompat.getColor(context.getResources(),R.color.state_default, null));
        }else if(threatState == ThreatInfo.STATE_DANGER){
            color = (ResourcesCompat.getColor(context.getResources(),R.color.state_danger, null));
        }else if(threatState == ThreatInfo.STATE_WARNING){
            color = (ResourcesCompat.getColor(context.getResources(),R.color.state_warning, null));
        }
        return color;
    }

    public static void tintText(Context context, View v){

        int threatState = App.settings().getThreatState();

        int color =0;
        if(threatState == ThreatInfo.STATE_SAFE){
            color = (ResourcesCompat.getColor(context.getResources(),R.color.state_default, null));
        }else if(threatState == ThreatInfo.STATE_DANGER){
            color = (ResourcesCompat.getColor(context.getResources(),R.color.state_danger, null));
        }else if(threatState == ThreatInfo.STATE_WARNING){
            color = (ResourcesCompat.getColor(context.getResources(),R.color.state_warning, null));
        }

        // Buttons are TextViews and take this branch; views of any other type are left unchanged.
        if(v instanceof TextView){
            ((TextView)v).setTextColor(color);
        }else if(v instanceof Button){
            ((Button)v).setTextColor(color);
        }

    }


    public static void tintBackground(Context context, View v){

        int threatState = App.settings().getThreatState();

        int color =0;
        if(threatState == ThreatInfo.STATE_SAFE){
            color = (ResourcesCompat.getColor(context.getResources(),R.color.state_default, null));
        }else if(threatState == ThreatInfo.STATE_DANGER){
            color = (ResourcesCompat.getColor(context.getResources(),R.color.state_danger, null));
        }else if(threatState == ThreatInfo.STATE_WARNING){
            color = (ResourcesCompat.getColor(context.getResources(),R.color.state_warning, null));
        }


        // An ImageView gets its image tinted, not its background; every other view gets a
        // background tint.
        if(v instanceof ImageView){
            ImageViewCompat.setImageTintList(((ImageView)v), ColorStateList.valueOf(color));
        }else {
            v.setBackgroundTintList(ColorStateList.valueOf(color));
        }
    }


/**
 * Same as the full overload with no root or tint views.
 */
public static void applyTheme(AppCompatActivity activity, int threatState){

        // With root and the tint list null, only the status bar, the action bar and the stored
        // state change, and alignToTop has no effect.
        applyTheme(activity,threatState,false,null, null);

}
    /**
     * Dispatches on the given state, which the chosen method then stores in settings; a value that
     * is none of the three constants changes nothing, not even the stored state.
     */
    public static void applyTheme(AppCompatActivity activity,int threatState, boolean  alignToTop, View root, List<View> tintViews){

    if(threatState == ThreatInfo.STATE_SAFE){
        applyDefaultTheme(activity,alignToTop,root,tintViews);
    }else if(threatState == ThreatInfo.STATE_DANGER){
        applyDangerTheme(activity,alignToTop,root,tintViews);
    }else if(threatState == ThreatInfo.STATE_WARNING){
        applyWarningTheme(activity,alignToTop,root,tintViews);
    }


}

    public static void applyCurrentTheme(AppCompatActivity activity){
        applyCurrentTheme(activity,false,null, null);

    }
    public static void applyCurrentTheme(AppCompatActivity activity, boolean  alignToTop, View root, List<View> tintViews){
        // Re-applies the stored state; the called method writes that same state back.
        int threatState = App.settings().getThreatState();
        if(threatState == ThreatInfo.STATE_SAFE){
            applyDefaultTheme(activity,alignToTop,root,tintViews);
        }else if(threatState == ThreatInfo.STATE_DANGER){
            applyDangerTheme(activity,alignToTop,root,tintViews);
        }else if(threatState == ThreatInfo.STATE_WARNING){
            applyWarningTheme(activity,alignToTop,root,tintViews);
        }
    }

    public static void applyDefaultTheme(AppCompatActivity activity){

        applyDefaultTheme(activity,false,null, null);

    }
    /**
     * Requires an activity with a support action bar, and API 21 or later for setStatusBarColor,
     * since both are used directly. The status bar takes the _dark shade, the action bar the
     * _start shade and the tint views the base shade.
     */
    public static void applyDefaultTheme(AppCompatActivity activity,boolean  alignToTop, View root, List<View> tintViews){

        // The state is stored before any view is touched, so it persists even if a later step
        // throws.
        App.settings().setThreatState(ThreatInfo.STATE_SAFE);

        // alignToTop picks the full-screen background drawable; otherwise the half-screen one is
        // used.
        if(root!=null){
            if(alignToTop){
                root.setBackgroundResource(R.drawable.screen_default_bg);
            }else {
                root.setBackgroundResource(R.drawable.halfscreen_default_bg);

            }
        }
        activity.getWindow().setStatusBarColor(ResourcesCompat.getColor(activity.getResources(),R.color.state_default_dark, null));
        activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ResourcesCompat.getColor(activity.getResources(),R.color.state_default_start, null)));

        if(tintViews!=null){
            int color = ResourcesCompat.getColor(activity.getResources(),R.color.state_default, null);
            for(View v : tintViews){
                // ImageViews here receive both an image tint and a background tint; other views
                // receive only the background tint.
                if(v instanceof ImageView){
                    ImageViewCompat.setImageTintList(((ImageView)v), ColorStateList.valueOf(color));
                }
                    v.setBackgroundTintList(ColorStateList.valueOf(color));
            }
        }
    }

    /**
     * Uses the ok color set but stores STATE_SAFE, so a later applyCurrentTheme restores the
     * default look rather than this one.
     */
    public static void applyOkTheme(AppCompatActivity activity,boolean  alignToTop, View root, List<View> tintViews){

        App.settings().setThreatState(ThreatInfo.STATE_SAFE);

        if(root!=null){
            if(alignToTop){
                root.setBackgroundResource(R.drawable.screen_ok_bg);
            }else {
                root.setBackgroundResource(R.drawable.halfscreen_ok_bg);

            }
        }
        activity.getWindow().setStatusBarColor(ResourcesCompat.getColor(activity.getResources(),R.color.state_ok_dark, null));
        activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ResourcesCompat.getColor(activity.getResources(),R.color.state_ok_start, null)));

        if(tintViews!=null){
            int color = ResourcesCompat.getColor(activity.getResources(),R.color.state_ok, null);
            for(View v : tintViews){
                if(v instanceof ImageView){
                    ImageViewCompat.setImageTintList(((ImageView)v), ColorStateList.valueOf(color));
                }
                v.setBackgroundTintList(ColorStateList.valueOf(color));
            }
        }
    }


    public static void applyDangerTheme(AppCompatActivity activity,boolean  alignToTop, View root, List<View> tintViews){

        App.settings().setThreatState(ThreatInfo.STATE_DANGER);

        if(root!=null){
            if(alignToTop){
                root.setBackgroundResource(R.drawable.screen_danger_bg);
            }else {
                root.setBackgroundResource(R.drawable.halfscreen_danger_bg);

            }
        }
        activity.getWindow().setStatusBarColor(ResourcesCompat.getColor(activity.getResources(),R.color.state_danger_dark, null));
        activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ResourcesCompat.getColor(activity.getResources(),R.color.state_danger_start, null)));

        if(tintViews!=null){
            int color = ResourcesCompat.getColor(activity.getResources(),R.color.state_danger, null);
            for(View v : tintViews){
                // Unlike the other variants, an ImageView here gets only the image tint, and other
                // views are tinted through ViewCompat.
                if(v instanceof ImageView){
                    ImageViewCompat.setImageTintList(((ImageView)v), ColorStateList.valueOf(color));
                }else {
                    ViewCompat.setBackgroundTintList(v, ColorStateList.valueOf(color));
                }
            }
        }

    }

    public static void applyWarningTheme(AppCompatActivity activity,boolean  alignToTop, View root, List<View> tintViews){

        App.settings().setThreatState(ThreatInfo.STATE_WARNING);

        if(root!=null){
            if(alignToTop){
                root.setBackgroundResource(R.drawable.screen_warning_bg);
            }else {
                root.setBackgroundResource(R.drawable.halfscreen_warning_bg);

            }
        }

        activity.getWindow().setStatusBarColor(ResourcesCompat.getColor(activity.getResources(),R.color.state_warning_dark, null));
        activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ResourcesCompat.getColor(activity.getResources(),R.color.state_warning_start, null)));

        if(tintViews!=null){
                int color = ResourcesCompat.getColor(activity.getResources(),R.color.state_warning, null);
            for(View v : tintViews){
                // Same tint rule as the default theme: ImageViews get both tints.
                if(v instanceof ImageView){
                    ImageViewCompat.setImageTintList(((ImageView)v), ColorStateList.valueOf(color));
                }
                v.setBackgroundTintList(ColorStateList.valueOf(color));
            }
        }
    }

    public static void closeNotificationBar(Context context){
        // ACTION_CLOSE_SYSTEM_DIALOGS asks system windows, such as the notification shade, to
        // close.
        Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.sendBroadcast(it);
    }
    public static int getDialogTheme(Context context) {
        // Resolving against the threat-state context makes the dialog style follow the stored
        // state.
        return ThemeHelper.getResourceId(UiUtil.getAppThemedContext(context), R.attr.customDialog);
    }

    public static Drawable setAlpha(Drawable d, float alpha){
        // alpha is a fraction from 0 to 1, scaled to 0-255 by truncation; for example, 0.5 gives
        // 127. The same drawable is changed and returned.
        d.setAlpha((int) (255 * alpha));
        return d;
    }

    public static Drawable tintIcon(Drawable d, int color){

        // Callers must use the returned wrapper, because the tint is set on it.
        Drawable wrapDrawable = DrawableCompat.wrap(d);
        DrawableCompat.setTint(wrapDrawable, color);

        return wrapDrawable;
    }
    public static Drawable tintIcon(Activity a, int drawableId, int color){

        Drawable wrapDrawable = DrawableCompat.wrap( ContextCompat.getDrawable(a, drawableId));
        // mutate() gives this drawable its own state, so the tint does not spread to other
        // drawables loaded from the same resource.
        DrawableCompat.setTint(wrapDrawable.mutate(), color);

        return wrapDrawable;
    }


    public static Drawable tintDisabledIcon(Activity a, int drawableId){
        // The color comes from the activity's theme, which must define disabledBtnIconBackground.
        int tintColor = ThemeHelper.getColor(a,R.attr.disabledBtnIconBackground);
        Drawable wrapDrawable = DrawableCompat.wrap( ContextCompat.getDrawable(a, drawableId));
        DrawableCompat.setTint(wrapDrawable.mutate(), tintColor);

        return wrapDrawable;
    }
    public static Drawable tintDisabledIcon(Activity a, Drawable d){
        int tintColor = ThemeHelper.getColor(a,R.attr.disabledBtnIconBackground);
        Drawable wrapDrawable = DrawableCompat.wrap(d);
        DrawableCompat.setTint(wrapDrawable, tintColor);

         return wrapDrawable;
    }


    public static Drawable tintSettingIcon(Activity a, int drawableId){
        Drawable wrapDrawable = ContextCompat.getDrawable(a, drawableId);
        // Delegates to the Drawable overload, which wraps the drawable and tints it with the
        // theme's settingIconTint color.
        return tintSettingIcon(a,wrapDrawable);
    }
    public static Drawable tintSettingIcon(Activity a, Drawable drawable){
        int tintColor = ThemeHelper.getColor(a,R.attr.settingIconTint);
        Drawable wrapDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(wrapDrawable, tintColor);

        return wrapDrawable;
    }

    public static Drawable tintIcon(Activity a, int drawableId){
        Drawable wrapDrawable = ContextCompat.getDrawable(a, drawableId);
        // Resolves to the (Activity, Drawable) overload, which tints with the theme's myIconTint
        // color.
        return tintIcon(a,wrapDrawable);
    }

    public static Drawable tintIcon(Activity a, Drawable drawable){
        int tintColor = ThemeHelper.getColor(a,R.attr.myIconTint);
        Drawable wrapDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(wrapDrawable, tintColor);

        return wrapDrawable;
    }


    // Only the light theme has a dedicated style; the dark theme keeps the default.
    public static void applySettingsTheme(Activity activity) {
        // Requires a non-null setting. Only the exact, case-sensitive string "light" switches the
        // style, and any other value leaves the current theme as it is.
        String theme = App.settings().getTheme();

        if(!theme.equals("dark") && theme.equals("light")){
            activity.setTheme(R.style.AppTheme_Light_Settings);
        }

    }

    /**
     * Returns -1 when the setting is not "light", so callers must test for -1 before passing the
     * result to setTheme.
     */
    public static int getSettingsTheme() {
        String theme = App.settings().getTheme();

        int themeRes = -1;
        if(!theme.equals("dark") && theme.equals("light")){
            themeRes = R.style.AppTheme_Light_Settings;
        }

        return themeRes;
    }



    /**
     * Follows the same rule as getSettingsTheme but yields the plain light style; unlike
     * applyTheme(Activity), the threat state plays no part.
     */
    public static int getActivityTheme() {
        String theme = App.settings().getTheme();

        int themeRes = -1;
        if(!theme.equals("dark") && theme.equals("light")){
            themeRes =R.style.AppTheme_Light;
        }

        return themeRes;
    }
}
