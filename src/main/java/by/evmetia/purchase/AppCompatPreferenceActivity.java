package by.evmetia.purchase;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.e;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A PreferenceActivity that forwards content view, menu, action bar, title, configuration and
 * lifecycle calls to a delegate.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

    private e delegate;

    /**
     * The delegate is created on first use and then reused for the life of the activity.
     */
    private e getDelegate() {
        if (delegate == null) {
            delegate = e.c(this, null);
        }
        return delegate;
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().a(view, params);
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().j();
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().i();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().l();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().n(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both delegate calls run before super.onCreate, so the delegate is set up before the base
        // activity creates anything.
        getDelegate().k();
        getDelegate().o(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // The base class is torn down first, then the delegate is told.
        super.onDestroy();
        getDelegate().p();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().q(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().r();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().u();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().A(title);
    }

    @Override
    public void setContentView(int layoutResID) {
        getDelegate().w(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().x(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().y(view, params);
    }
}
