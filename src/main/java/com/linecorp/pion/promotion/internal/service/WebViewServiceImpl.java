/*
 * Eager singleton that records each template shown for a trigger and filters out those the user
 * hid. init must hand it the DAO before any other call, since webViewDao stays null until then.
 * saveAndSelectShowable walks the templates in order, inserting unseen rows and updating seen
 * ones, while updateWebViewHide only forwards a hide value to the DAO.
 */
package com.linecorp.pion.promotion.internal.service;

import com.linecorp.pion.promotion.exception.DBException;
import com.linecorp.pion.promotion.internal.dao.WebViewDaoImpl;
import com.linecorp.pion.promotion.model.Template;
import com.linecorp.pion.promotion.model.Trigger;
import com.linecorp.pion.promotion.util.TimeCheck;

import java.util.ArrayList;
import java.util.List;

public class WebViewServiceImpl implements WebViewService {

    private static final WebViewServiceImpl instance = new WebViewServiceImpl();

    private WebViewDaoImpl webViewDao;

    private WebViewServiceImpl() {
    }

    public static WebViewService getInstance() {
        return instance;
    }

    public void init(WebViewDaoImpl webViewDao) {
        this.webViewDao = webViewDao;
    }

    /**
     * Synchronized so two callers on this instance cannot both find a row missing and both insert
     * it. The result keeps input order, and an empty list gives an empty result.
     */
    @Override
    public synchronized List<Template> saveAndSelectShowable(String triggerId, List<Template> templates) throws DBException {
        List<Template> showable = new ArrayList<>();
        for (Template template : templates) {
            String promotionId = template.getPromotionId();
            if (!webViewDao.isWebViewExist(triggerId, promotionId)) {
                webViewDao.insertWebView(triggerId, template);
                showable.add(template);
                continue;
            }
            Trigger stored = webViewDao.selectWebViewTimestampHide(triggerId, promotionId);
            // A null hide value counts as shown.
            if (stored.getHide() != null && stored.getHide() == Trigger.HIDE) {
                // Hidden rows keep their timestamp until the next day, when they show again.
                if (!new TimeCheck(stored.getLastAccessTimestamp()).setTypeOnDay().isExposable()) {
                    continue;
                }
                // Once exposable again, the row is reset to SHOW before the update below.
                webViewDao.updateWebViewHide(triggerId, promotionId, Trigger.SHOW);
            }
            webViewDao.updateWebView(triggerId, Trigger.builder().promotionId(promotionId).template(template).build());
            showable.add(template);
        }
        return showable;
    }

    @Override
    public void updateWebViewHide(String triggerId, String promotionId, Integer hide) throws DBException {
        webViewDao.updateWebViewHide(triggerId, promotionId, hide);
    }
}
