/*
 * Holds one tenant's organization tree as loaded for the directory: the tenant and organization
 * ids, the flat organization list, its root node, and two lists of the user's own departments.
 * Nothing is derived here; callers set or fill each part.
 */
package com.zalrevio.mobileplatform.contact.entity;

import java.util.ArrayList;
import java.util.List;

public class TenantRootAddress {

    private String tenantId;
    private List<BaseContact> organization;
    private BaseContact root;
    private String orgId = "";
    /**
     * Both department lists are created empty and have only getters, so callers fill them in
     * place. organization and root stay null until they are set.
     */
    private List<ArrayList<BaseContact>> myDepartment = new ArrayList<>();
    private ArrayList<BaseContact> finalDeptList = new ArrayList<>();

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public List<BaseContact> getOrganization() {
        return organization;
    }

    public void setOrganization(List<BaseContact> organization) {
        this.organization = organization;
    }

    public BaseContact getRoot() {
        return root;
    }

    public void setRoot(BaseContact root) {
        this.root = root;
    }

    public List<ArrayList<BaseContact>> getMyDepartment() {
        return myDepartment;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public ArrayList<BaseContact> getFinalDeptList() {
        return finalDeptList;
    }
}
