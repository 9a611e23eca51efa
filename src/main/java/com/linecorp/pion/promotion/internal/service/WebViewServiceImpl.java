package com.linecorp.pion.promotion.internal.service;

import com.linecorp.pion.promotion.internal.dao.WebViewDaoImpl;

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
}
