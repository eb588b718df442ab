package com.ly.mybatis.mapperservice.example;

import java.util.List;

/**
 * Conditions of a Goods query: name must equal, codes becomes code IN (...), statuses status
 * IN (...), and injectLabel asks for GoodsInjector.injectLabel.
 */
public class GoodsForm {
    private String name;
    private List<String> codes;
    private List<String> statuses;
    private Boolean injectLabel;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getCodes() {
        return codes;
    }

    public void setCodes(List<String> codes) {
        this.codes = codes;
    }

    public List<String> getStatuses() {
        return statuses;
    }

    public void setStatuses(List<String> statuses) {
        this.statuses = statuses;
    }

    public Boolean getInjectLabel() {
        return injectLabel;
    }

    public void setInjectLabel(Boolean injectLabel) {
        this.injectLabel = injectLabel;
    }
}
