package de.ralteto.rgbled.adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.device.ConnectionSource;
import app.event.ui.EventEditFragment;
import app.event.ui.EventEndFragment;
import de.ralteto.rgbled.activity.EventsPage;
import de.ralteto.rgbled.le.R;
import de.ralteto.rgbled.newmodule.APP;
import de.ralteto.rgbled.pojo.ModelEvents;
import de.ralteto.rgbled.pojo.ModelRGB;

/**
 * Two pages: the start event and the end event of the ModelEvents that EventsPage holds.
 */
public class EventPagerAdapter extends FragmentPagerAdapter implements ConnectionSource {
    public EventEditFragment startFragment;
    public EventEndFragment endFragment;
    private boolean endPageVisited;
    private int pageCount = 2;
    private ModelEvents parentEvent;

    public EventPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
        // EventsPage.modelEvents is read once, here. It must be set before construction, or getItem()
        // throws on the null parentEvent.
        this.parentEvent = EventsPage.modelEvents;
    }

    @Override
    public int getCount() {
        return this.pageCount;
    }

    @Override
    public CharSequence getPageTitle(int paramInt) {
        // Position 0 gets the page_start label, and any other position gets page_end.
        super.getPageTitle(paramInt);
        if (paramInt == 0)
            return APP.instance2.getBaseContext().getString(R.string.page_start);
        return APP.instance2.getBaseContext().getString(R.string.page_end);
    }

    @Override
    public Fragment getItem(int paramInt) {
        Bundle localBundle = new Bundle();
        ModelRGB startEvent = this.parentEvent.getModelRGBStartEvent();
        ModelRGB endEvent = this.parentEvent.getModelRGBEndEvent();
        localBundle.putSerializable("parentEvent", this.parentEvent);
        if (paramInt == 0) {
            localBundle.putSerializable("event", startEvent);
            this.startFragment = new EventEditFragment();
            this.startFragment.setArguments(localBundle);
            return this.startFragment;
        }
        localBundle.putSerializable("event", endEvent);
        this.endFragment = new EventEndFragment();
        this.endFragment.setArguments(localBundle);
        return this.endFragment;
    }

    /**
     * Needs getItem(0) to have run already, or startFragment is null.
     */
    public void resumeStartPage() {
        this.startFragment.onResume();
    }

    /**
     * Needs getItem(0) and getItem(1) to have run. The first call copies the start page's
     * lampInfo, and later calls run onResume(); sendLampState follows either way.
     */
    public void refreshEndPage() {
        if (this.endPageVisited) {
            this.endFragment.onResume();
        } else {
            // first visit: take over the start page's lamp settings
            this.endPageVisited = true;
            this.endFragment.applyLampInfo(this.startFragment.lampInfo);
        }
        this.endFragment.sendLampState();
    }

    /**
     * Only pages 0 and 1 act; any other value is ignored.
     */
    public void onPageAction(int paramInt) {
        if (paramInt == 0) {
            resumeStartPage();
        } else if (paramInt == 1) {
            refreshEndPage();
        }
    }
}
