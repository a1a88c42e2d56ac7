package com.garnovex.video.ui.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;

import com.garnovex.video.AppTestBase;
import com.garnovex.video.R;
import com.garnovex.video.dao.LoginDao;
import com.garnovex.video.ui.OnlineVideo;
import com.garnovex.video.utils.VideoCfg;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AdTest extends AppTestBase {
    static byte[] cfg(String display, String... nameRatio) {
        StringBuilder sb = new StringBuilder("<ad_cfg><ad_platform_list>");
        for (int i = 0; i < nameRatio.length; i += 2) {
            sb.append("<ad_platform><name>").append(nameRatio[i]).append("</name><ratio>").append(nameRatio[i + 1])
                    .append("</ratio></ad_platform>");
        }
        return sb.append("</ad_platform_list><display>").append(display).append("</display></ad_cfg>").toString().getBytes();
    }

    AdMgr newMgr(LinearLayout parent) {
        return new AdMgr(Robolectric.buildActivity(OnlineVideo.class).create().get(), parent);
    }

    @Test
    public void fetchedConfigShowsItsNetworkAndIsSaved() {
        backend.adWeights = "smartmad:100";
        try {
            OnlineVideo online = Robolectric.buildActivity(OnlineVideo.class).setup().get();
            View[] banner = new View[1];
            assertTrue(host.runUntil(() -> {
                LinearLayout ads = online.findViewById(R.id.ad);
                banner[0] = ads != null && ads.getChildCount() > 0 ? ads.getChildAt(0) : null;
                return banner[0] instanceof com.madhouse.android.ads.AdView;
            }, 20000));
            assertEquals(View.VISIBLE, banner[0].getVisibility());

            String saved = LoginDao.getInstance(host.app).getValue("config", "ad_cfg");
            AdMgr mgr = newMgr(new LinearLayout(host.app));
            assertEquals(mgr.parseWeightList(saved), mgr.m_mapAdsWeight);
            assertEquals(Integer.valueOf(100), mgr.m_mapAdsWeight.get("smartmad"));
        } finally {
            backend.adWeights = "admob:25,youmi:25,smartmad:25,umeng:25";
        }
    }

    @Test
    public void configRules() {
        LinearLayout parent = new LinearLayout(host.app);
        AdMgr mgr = newMgr(parent);

        mgr.updateAdCfg(cfg("true", "admob", "1", "youmi", "1", "smartmad", "2"));
        assertEquals(Integer.valueOf(25), mgr.m_mapAdsWeight.get("admob"));
        assertEquals(Integer.valueOf(50), mgr.m_mapAdsWeight.get("smartmad"));
        assertTrue(mgr.m_bHasAd);
        assertEquals(1, parent.getChildCount());

        mgr.updateAdCfg(cfg("false", "admob", "100"));
        assertFalse(mgr.m_bHasAd);
        assertEquals(0, parent.getChildCount());

        mgr.updateAdCfg(cfg("true", "admob", "0", "youmi", "0"));
        assertFalse(mgr.m_bHasAd);
        assertEquals(Integer.valueOf(0), mgr.m_mapAdsWeight.get("showAd"));
    }

    @Test
    public void propertyConfigsWhenNothingIsSavedAndAdMobForUnknownNetworks() {
        VideoCfg.m_strAdCfg = "";
        VideoCfg.m_strPropertyAdCfg = "mkt_ads=youmi:100;defads=umeng:60,admob:40";
        VideoCfg.m_strChannel = "mkt";
        Map<String, Integer> w = newMgr(new LinearLayout(host.app)).m_mapAdsWeight;
        assertEquals(1, w.size());
        assertEquals(Integer.valueOf(100), w.get("youmi"));

        VideoCfg.m_strChannel = "other";
        w = newMgr(new LinearLayout(host.app)).m_mapAdsWeight;
        assertEquals(2, w.size());
        assertEquals(Integer.valueOf(60), w.get("umeng"));

        VideoCfg.m_strAdCfg = "unknownnet:100";
        AdMgr mgr = newMgr(new LinearLayout(host.app));
        assertTrue(mgr.createAd() instanceof AdAdMob);
        VideoCfg.m_strAdCfg = "";
        VideoCfg.m_strPropertyAdCfg = "defads=other:100";
        assertTrue(newMgr(new LinearLayout(host.app)).createAd() instanceof AdAdMob);
    }
}
