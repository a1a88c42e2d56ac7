/*
 * Chooses and rotates banner ad networks inside one parent view by weighted random choice. Weights
 * live in a map keyed by network name plus a showAd switch. The constructor seeds the map from
 * stored or property config, and updateAdCfg() replaces it from a downloaded XML document,
 * normalises it, saves it and re-shows. showAd() keeps the current ad while it is loading or
 * loaded; otherwise it hides the ad and builds a new wrapper through createAd() and genAdName().
 * These methods all read and write the same weight map, m_bHasAd and the current-ad fields.
 */
package com.garnovex.video.ui.ad;

import android.content.res.Configuration;
import android.view.ViewGroup;

import com.exchange.View.ExchangeViewManager;
import com.garnovex.common.utils.Logger;
import com.garnovex.common.utils.StrUtil;
import com.garnovex.video.ui.BasicActivity;
import com.garnovex.video.utils.VideoCfg;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

public class AdMgr {
    private static final Logger logger = new Logger();

    final String ADCFG_URL = "/ad_cfg/android_uclient/";
    /**
     * Key in the weight map that switches ads on or off rather than naming a network; 0 means off.
     */
    final String ADCFG_SHOWAD = "showAd";
    final String AD_ADMOB = "admob";
    final String AD_YOUMI = "youmi";
    final String AD_SMARTMAD = "smartmad";
    final String AD_UMENG = "umeng";
    /**
     * This order fixes the order of the slices in genAdName(), and DEFAULT_WEIGHT pairs with it by
     * index.
     */
    final String [] SUPPORT_ADS = {AD_ADMOB, AD_YOUMI, AD_SMARTMAD, AD_UMENG};
    final int DEFAULT_WEIGHT[] = {25,25,25,25};

    HashMap<String, Integer> m_mapAdsWeight = new HashMap<String, Integer>(10);

    /**
     * How long a Requesting ad is left alone before showAd() gives up on it.
     */
    final long AD_REQUEST_TIMEOUT_MS = 30000;

    BasicActivity m_activity = null;
    ViewGroup m_vgParent = null;

    AbstractAd m_adCurrent = null;
    String m_strAdCurrent = null;
    /**
     * Time of the last new ad request, compared against AD_REQUEST_TIMEOUT_MS.
     */
    long m_lLastReqAdTs = 0;

    boolean  m_bHasAd = true;

    private ExchangeViewManager mEvm = null;

    /**
     * Seeds equal weights, then replaces them with the first non-empty source: the stored network
     * config, then the property entry for this channel ("<channel>_ads"), then the "defads" entry.
     * Each override replaces the whole map, so networks it leaves out get no weight. With a null
     * ctx, only the defaults are set and no exchange manager is created.
     */
    public AdMgr(BasicActivity ctx, ViewGroup vgParent) {
        m_activity = ctx;
        m_vgParent = vgParent;

        int cnt = SUPPORT_ADS.length;
        for (int i=0; i<cnt; i++) {
            int w = 0;
            // A network without a default weight gets 0, which genAdName() skips.
            if (i < DEFAULT_WEIGHT.length) {
                w = DEFAULT_WEIGHT[i];
            }
            m_mapAdsWeight.put(SUPPORT_ADS[i], new Integer(w));
        }

        if (ctx != null) {
            Map<String, Integer> w = null;
            w = parseWeightList(VideoCfg.m_strAdCfg);
            if (w != null && w.size()>0) {
                logger.i("set Network ad cfg: " + VideoCfg.m_strChannel + ", " + w);
                m_mapAdsWeight.clear();
                m_mapAdsWeight.putAll(w);
            } else {
                Map<String, String> propertyCfg = parsePropertyWeightCfg(VideoCfg.m_strPropertyAdCfg);
                if (propertyCfg != null && propertyCfg.size() > 0) {
                    String marketname = VideoCfg.m_strChannel + "_ads";
                    String s = propertyCfg.get(marketname);
                    w = parseWeightList(s);
                    if (w!=null && w.size()>0) {
                        logger.i("set Market ad cfg: " + marketname + ", " + w);
                        m_mapAdsWeight.clear();
                        m_mapAdsWeight.putAll(w);
                    } else {
                        w = parseWeightList(propertyCfg.get("defads"));
                        if (w!=null && w.size()>0) {
                            logger.i("set Property default ad cfg: defads, " + w);
                            m_mapAdsWeight.clear();
                            m_mapAdsWeight.putAll(w);
                        }
                    }
                }
            }

            // A missing showAd key leaves ads on.
            Integer sShowAd = m_mapAdsWeight.get(ADCFG_SHOWAD);
            if (sShowAd!=null) {
                m_bHasAd = sShowAd != 0;
                logger.i("HasAd: " + m_bHasAd);
            } else {
                m_bHasAd = true;
            }

            mEvm = new ExchangeViewManager();
        }
    }

    /**
     * Called repeatedly. Each call either leaves the current ad alone or swaps in a fresh one.
     */
    public void showAd() {
        // Re-fetch the ad config at most every 8 hours
        if(m_activity != null && (System.currentTimeMillis() - VideoCfg.m_lLastAdCfgFetchTS > VideoCfg.REFRESH_ADCFG_INTERVAL_MS)){
            m_activity.checkAdCfgTask();
        }
        if (m_bHasAd) {
            AbstractAd.State state = AbstractAd.State.None;
            {
                if (m_adCurrent != null) {
                    state = m_adCurrent.state();
                }
                // 如果前一个广告，还在请求状态，且没有超时的话，则不处理
                boolean bReqIng = (AbstractAd.State.Requesting == state) ?
                        ((System.currentTimeMillis() - m_lLastReqAdTs) <= AD_REQUEST_TIMEOUT_MS) : (AbstractAd.State.Got == state);
                if (bReqIng) {
                    return;
                }
            }

            // The old wrapper is torn down first so two banners never share the parent. The
            // timestamp is taken before the new request starts.
            hideAd();
            m_lLastReqAdTs = System.currentTimeMillis();

            m_adCurrent = createAd();
            if (m_adCurrent == null) {
                logger.d("Failed to create ad");
                return;
            }
            m_adCurrent.show();
        }
    }

    /**
     * Empties the parent and lets the wrapper release its own view, then forgets the wrapper so
     * the next showAd() builds a new one.
     */
    public void hideAd() {
        if (m_vgParent != null) {
            m_vgParent.removeAllViews();
        }
        if (m_adCurrent != null) {
            m_adCurrent.hide();
        }

        m_adCurrent = null;
        m_strAdCurrent = null;
    }

    /**
     * Returns null when there is no activity or parent. Any name that matches no network falls
     * back to AdMob, including the empty string genAdName() gives when every weight is zero.
     */
    protected AbstractAd createAd() {
        AbstractAd ad = null;
        if (null != m_activity && null != m_vgParent) {
            String ads = genAdName();

            logger.i("Gen ad: " + ads);
            m_strAdCurrent = ads;

            if (AD_ADMOB.equals(ads)) {
                ad = new AdAdMob(m_activity, m_vgParent);
            } else if (AD_SMARTMAD.equals(ads)) {
                ad = new AdSmartMad(m_activity, m_vgParent);
            } else if (AD_YOUMI.equals(ads)) {
                ad = new AdYoumi(m_activity, m_vgParent);
            } else if(AD_UMENG.equals(ads)){
                // The Umeng wrapper shares the one exchange manager and is given a checker that
                // always allows adding.
                ad = new AdUmeng(m_activity, m_vgParent, mEvm, new AdChecker() {
                    @Override
                    public boolean shouldAdd() {
                        return true;
                    }
                });
            } else {
                m_strAdCurrent = AD_ADMOB;
                ad = new AdAdMob(m_activity, m_vgParent);
            }
        }
        return ad;
    }

    protected int currentOrientation() {
        Configuration config = m_activity.getResources().getConfiguration();
        return config.orientation;
    }


    /**
     * Draws a number from 0 to 99 and walks the networks in SUPPORT_ADS order, each owning a slice
     * as wide as its weight. Example: with 25 each, a draw of 60 misses admob [0,25) and youmi
     * [25,50) and lands in smartmad [50,75). If the weights add up to less than 100 and the draw
     * falls past them, the first network with a non-zero weight is used. If no network has weight,
     * the result is empty.
     */
    protected String genAdName() {
        double ran = Math.random();
        int rprg = ((int)(ran * 100.0)) % 100;

        int idx = -1;
        int cnt = SUPPORT_ADS.length;
        int prg = 0;
        for (int i=0; i<cnt; i++) {
            Integer w = m_mapAdsWeight.get(SUPPORT_ADS[i]);
            if (w == null || w==0) {
                continue;
            }
            if (idx < 0) {
                idx = i;
            }

            int nextPrg = prg + w;
            logger.d("prg: " + prg + ", nextprg: " + nextPrg);
            if (rprg >= prg && rprg < nextPrg) {
                idx = i;
                break;
            }
            prg = nextPrg;
        }

        String ads = "";

        if (idx < cnt && idx>=0) {
            ads = SUPPORT_ADS[idx];
        }
        logger.d("rprg: " + rprg + ", idx: " + idx + ", ads: " + ads);

        return ads;
    }

    /**
     * Scales network weights so they add up to about 100, leaving the showAd key and unknown names
     * out of the total. A total of exactly 100 returns the map untouched. A total of zero or less
     * writes showAd 0 into the given map itself, which turns ads off.
     */
    protected Map<String, Integer> FixWeight(Map<String, Integer> w) {
        if (w == null || w.size()<1) {
            return w;
        }

        // 得到Map中的总比率
        Set<String> suppAds = new HashSet<String>(Arrays.asList(SUPPORT_ADS));
        Set<String> keys = w.keySet();

        int total = 0;
        for (String k : keys) {
            if (ADCFG_SHOWAD.equals(k)) {
                continue;
            }
            if (!suppAds.contains(k)) {
                continue;
            }
            Integer iw = w.get(k);
            if(iw!=null) {
                total += iw;
            }
        }

        // 如果比率已经是100
        if (total == 100) {
            return w;
        }

        // 如果比率 <= 0，则等同于都没设置，不显示广告
        if (total <= 0) {
            logger.e("total ratio <=0: " + total + ", set NO AD!!!");
            w.put(ADCFG_SHOWAD, new Integer(0));
            return w;
        }

        // 以下为total>0
        Map<String, Integer> ret = new HashMap<String, Integer>(w.size());
        for (String k : keys) {
            Integer iw = w.get(k);
            // showAd is copied as it is. Since it is not a network name, the next check then skips
            // it.
            if (ADCFG_SHOWAD.equals(k)) {
                if (iw!=null) {
                    ret.put(k, w.get(k));
                }
            }
            if (!suppAds.contains(k)) {
                continue;
            }

            if (iw!=null) {
                ret.put(k, new Integer((iw*100) / total));
            }
        }

        logger.i("FixWeight: " + w + "->" + ret);
        return ret;
    }

    // 解析类似于 a_ads=a:30,b:45,c:25;defads=a:30,b:45,c:25
    protected Map<String, String> parsePropertyWeightCfg(String w) {
        if (w == null || w.length()<1) {
            return null;
        }

        Map<String, String> ret = new HashMap<String, String>(10);

        int startIdx = 0;
        int endIdx = 0;

        String s;
        int sLen = w.length();
        while(startIdx < sLen) {
            endIdx = w.indexOf(";", startIdx);
            if (endIdx >= 0) {
                s = w.substring(startIdx, endIdx);
                startIdx = endIdx + 1;
            } else {
                s = w.substring(startIdx);
                startIdx = sLen;
            }
            if (s==null || s.length()<=0) {
                continue;
            }
            int idxEqual = s.indexOf("=");
            if (idxEqual>0) {
                ret.put(s.substring(0, idxEqual).trim(), s.substring(idxEqual+1).trim());
            }
        }
        logger.d("parsePropertyWeightCfg " + w + "->" + ret);
        return ret;
    }

    // 解析类似于 a:30,b:45,c:25
    protected Map<String, Integer> parseWeightList(String w) {
        if (w == null || w.length()<1) {
            return null;
        }

        Map<String, Integer> ret = new HashMap<String, Integer>(10);

        int startIdx = 0;
        int endIdx = 0;

        String s;
        int sLen = w.length();
        while(startIdx < sLen) {
            endIdx = w.indexOf(",", startIdx);
            if (endIdx >= 0) {
                s = w.substring(startIdx, endIdx);
                startIdx = endIdx + 1;
            } else {
                s = w.substring(startIdx);
                startIdx = sLen;
            }
            if (s==null || s.length()<=0) {
                continue;
            }
            int idxEqual = s.indexOf(":");
            if (idxEqual>0) {
                ret.put(s.substring(0, idxEqual).trim(), new Integer(StrUtil.parseInt(s.substring(idxEqual+1).trim(), 0)));
            }
        }
        logger.d("parseWeightList " + w + "->" + ret);
        return ret;
    }

    /**
     * Inverse of parseWeightList(), used to persist the map. Entries with null values or empty
     * keys are skipped, and the order follows the map's iteration order.
     */
    protected String encodeWeightList(Map<String, Integer> m) {
        StringBuilder ret = new StringBuilder();
        if (m!=null && m.size()>0) {
            Set<String> keys = m.keySet();
            for (String k : keys) {
                Integer v = m.get(k);
                if (v!=null && k!=null && k.length()>0) {
                    if(ret.length()>0){
                        ret.append(",");
                    }
                    ret.append(k);
                    ret.append(":");
                    ret.append("" + v);
                }
            }
        }

        logger.d("encodeWeightList " + m + "->" + ret);
        return ret.toString();
    }

    /**
     * Reads a document whose root holds ad_platform_list (ad_platform entries with name and ratio)
     * and display. It builds a weight map, normalises it through FixWeight(), applies and saves
     * it, then refreshes the shown ad. A parse error is logged and leaves the current config
     * unchanged, because the map is applied only after the loop ends.
     */
    public void updateAdCfg(byte[] data) {
        if (null == data || data.length<=0) {
            return;
        }

        Map<String, Integer> mapWeight = new HashMap<String, Integer>(10);
        KXmlParser parser = null;
        try {
            parser = new KXmlParser();
            parser.setInput(new ByteArrayInputStream(data), null);
            // Moves onto the root start tag. The loop then visits the root's children and stops at
            // its end tag.
            parser.nextTag();
            while (XmlPullParser.END_DOCUMENT != parser.getEventType() && XmlPullParser.START_TAG == parser.nextTag()) {
                String name = parser.getName();
                if (null == name || name.length()<=0) {
                    continue;
                }
                if ("ad_platform_list".equals(name)) {
                    // Walks the children of ad_platform_list until its end tag; children with
                    // other names are skipped whole.
                    while (XmlPullParser.START_TAG == parser.nextTag()) {
                        name = parser.getName();
                        if ("ad_platform".equals(name)) {
                            String adName = "";
                            String adRatio = "";
                            while (XmlPullParser.START_TAG == parser.nextTag()) {
                                String n = parser.getName();
                                // nextText() leaves the parser on the child's end tag, so the next
                                // nextTag() reaches the next sibling.
                                String v = parser.nextText();
                                if ("name".equals(n)) {
                                    adName = v;
                                } else if ("ratio".equals(n)) {
                                    adRatio = v;
                                } else {
                                    logger.e("Unsupported value1: " + n + "=" + v);
                                }
                            }
                            // An entry missing either its name or its ratio is dropped.
                            if (null != adName && adName.length()>0 && adRatio!=null && adRatio.length()>0) {
                                mapWeight.put(adName, new Integer(StrUtil.parseInt(adRatio, 0)));
                            }
                        } else {
                            parser.skipSubTree();
                            logger.e("Unsupported value2: " + name);
                        }
                    }
                } else if ("display".equals(name)) {
                    String v = parser.nextText();
                    logger.d("display=" + v);
                    // display becomes the showAd weight: 1 for on and 0 for off.
                    mapWeight.put(ADCFG_SHOWAD, StrUtil.parseBoolean(v, true)?new Integer(1):new Integer(0));
                } else {
                    parser.skipSubTree();
                    logger.e("Unsupported value3: " + name);
                }
            }

            if (mapWeight!=null && mapWeight.size()>0) {
                logger.i("got Network ad cfg: " + VideoCfg.m_strChannel + ", " + mapWeight);
                m_mapAdsWeight.clear();
                // Replaces the whole map, so networks missing from the document lose their weight.
                m_mapAdsWeight.putAll(FixWeight(mapWeight));

                Integer sShowAd = m_mapAdsWeight.get(ADCFG_SHOWAD);
                if (sShowAd!=null) {
                    m_bHasAd = sShowAd != 0;
                } else {
                    m_bHasAd = true;
                }

                // Stored in encoded form so the constructor's first source picks it up next time.
                VideoCfg.m_strAdCfg = encodeWeightList(m_mapAdsWeight);
                VideoCfg.saveCfg(m_activity);

                // 如果现在已经不需要显示广告了，则全部清除
                if (!m_bHasAd) {
                    hideAd();
                } else {
                    // If the network on screen now has no weight, it is dropped so that showAd()
                    // picks another. Otherwise showAd() keeps an ad that is loading or loaded.
                    if (m_strAdCurrent!=null && m_strAdCurrent.length()>0) {
                        Integer iw = m_mapAdsWeight.get(m_strAdCurrent);
                        if (iw == null || iw.intValue()<=0) {
                            hideAd();
                        }
                    }
                    showAd();
                }
            }
        } catch (Exception ex) {
            logger.e(ex);
        }
    }
}
