/*
 * Exercises the page and script tree actions of BizPageOperationUtil and ScriptOperationUtil
 * through a recording view. Each action receives a node JSON built by node. The tests check the
 * form it opens, its custom parameters, the values it caches on the plugin, or the tip or message
 * that stops it. setUp deploys a zh_CN caption for the page and marks it inheritable with base
 * data field E1, values that later assertions read back. Permission checks pass only after grant
 * stores a perm_grant row for user 1001, and setting the app's isv to other stops both page and
 * script actions.
 */
package kd.bos.devportal.business.util;

import static kd.bos.devportal.business.TestHost.APP;
import static kd.bos.devportal.business.TestHost.PAGE;
import static kd.bos.devportal.business.TestHost.SCRIPT;
import static kd.bos.devportal.business.TestHost.UNIT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devportal.business.TestHost;
import kd.bos.form.FormShowParameter;
import kd.bos.form.RecordingFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Page and script tree actions, called with the node's JSON argument by a tree plugin opened with bizappid. */
class TreeActionsTest {

    private AbstractFormPlugin plugin;
    private RecordingFormView view;

    /**
     * Deploys the localized caption that the recycle-bin .dymx check looks for, then sets
     * isinherit and basedatafield on the same page record.
     */
    @BeforeEach
    void setUp() {
        TestHost.reset();
        TestHost.appWithPageAndScript();
        MetadataDao.deployMetadata("<DeployMetadata><bos_formmeta><id>" + PAGE + "</id><lang>zh_CN</lang>"
                + "<caption>演示</caption></bos_formmeta></DeployMetadata>");
        TestHost.save("bos_formmeta", "id", PAGE, "isinherit", "true", "basedatafield", "E1");
        plugin = TestHost.plugin(APP);
        view = TestHost.view(plugin);
    }

    /**
     * Carries the id twice, as nodeid and as id, with the node type and APP. Tests add unopen,
     * content or number where the script actions branch on them.
     */
    private static JSONObject node(String id, String type) {
        JSONObject node = new JSONObject();
        node.put("nodeid", id);
        node.put("nodetype", type);
        node.put("id", id);
        node.put("bizappid", APP);
        return node;
    }

    /**
     * Saves a grant for user 1001 under the given permission item on the page-list entity; without
     * one, add and delete stop with the no-permission message.
     */
    private static void grant(String permItem) {
        TestHost.save("perm_grant", "user", 1001L, "appid", "0MKR+6YKYTIV", "entitynumber", "bos_devportal_bizpagelist",
                "permitem", permItem);
    }

    private FormShowParameter shown() {
        return view.lastShownForm();
    }

    /**
     * The unit for a new page comes from the node: a unit node supplies its own id, while page and
     * script nodes resolve to UNIT. The value goes both into the form parameter and into the page
     * cache.
     */
    @Test
    void addNewPageResolvesTheUnitOfTheNode() {
        BizPageOperationUtil.addNewPage(node(PAGE, "page"), plugin);
        assertEquals("没有权限，请添加权限后再试。", view.messages.get(0));

        grant("47156aff000000ac");
        String[][] nodes = {{"U9", "unit", "U9"}, {PAGE, "page", UNIT}, {SCRIPT, "script", UNIT}};
        for (String[] n : nodes) {
            BizPageOperationUtil.addNewPage(node(n[0], n[1]), plugin);
            assertEquals("bos_devp_entrance", shown().getFormId());
            assertEquals(OperationStatus.ADDNEW, shown().getStatus());
            assertEquals(n[2], String.valueOf(shown().getCustomParam("bizunitid")));
            assertEquals(n[2], plugin.getPageCache().get("bizunitid"));
        }

        // With isv set to other, the action stops with a tip and the form count stays at 3.
        TestHost.save("bos_devportal_bizapp", "id", APP, "isv", "other");
        BizPageOperationUtil.addNewPage(node(PAGE, "page"), plugin);
        assertEquals("当前开发商没有该资源权限。", view.tips.get(0));
        assertEquals(3, view.shownForms.size());
    }

    /**
     * The source parameter joins the page id with whether the user has a shortcut to it, giving
     * F1-true here, and iscollection caches the same flag.
     */
    @Test
    void deletePageConfirmAsksWithTheCollectedFlag() {
        grant("4715e1f1000000ac");
        TestHost.save("bos_devportal_shortcut", "user", 1001L, "bizpage", PAGE);
        BizPageOperationUtil.deletePageConfirm(node(PAGE, "page"), plugin);
        assertEquals("bos_devportal_confirmdel", shown().getFormId());
        assertEquals("[\"F1-true\"]", shown().getCustomParam("source"));
        assertEquals("确定删除页面Demo吗？", shown().getCustomParam("message"));
        assertEquals(PAGE, plugin.getPageCache().get("formid"));
        assertEquals(UNIT, plugin.getPageCache().get("bizunitid"));
        assertEquals("true", plugin.getPageCache().get("iscollection"));

        // Once F2 names the page as its parent, the confirm is refused with a tip and no second
        // form opens.
        TestHost.save("bos_formmeta", "id", "F2", "number", "child", "parentid", PAGE);
        BizPageOperationUtil.deletePageConfirm(node(PAGE, "page"), plugin);
        assertEquals("页面已被其他页面继承，无法删除。", view.tips.get(0));
        assertEquals(1, view.shownForms.size());
    }

    /**
     * While child F2 inherits the page, deletePage fails and leaves the shortcut, the unit link
     * and the empty recycle bin as they were. After F2 is removed, deletePage deletes the page
     * with its links and keeps its deploy files in the recycle bin, keyed by file name.
     */
    @Test
    void deletePageRemovesItsLinksAndKeepsItInTheRecycleBin() {
        TestHost.save("bos_devportal_shortcut", "user", 1001L, "bizpage", PAGE);
        TestHost.save("bos_devp_pagerelscript", "pageid", PAGE, "scriptid", SCRIPT);
        TestHost.save("bos_formmeta", "id", "F2", "number", "child", "parentid", PAGE);

        Map<String, Object> refused = BizPageOperationUtil.deletePage(PAGE, UNIT, true);
        assertEquals(false, refused.get("success"));
        assertEquals(1, MemoryStore.find("bos_devportal_shortcut", null, null).size());
        assertEquals(1, MemoryStore.find("bos_devportal_unitrelform", null, null).size());
        assertTrue(MemoryStore.find("bos_devp_recyclebin", null, null).isEmpty());

        MemoryStore.delete("bos_formmeta", new QFilter[]{new QFilter("id", "=", "F2")});
        // Captures the .dym content before deletion so it can be compared with the recycle-bin
        // copy.
        String dym = MetadataDao.getFormDeployFile(PAGE).get(0).getFileContent();
        assertEquals(true, BizPageOperationUtil.deletePage(PAGE, UNIT, true).get("success"));
        assertNull(MemoryStore.byId("bos_formmeta", PAGE, null));
        for (String entity : new String[]{"bos_devportal_shortcut", "bos_devportal_unitrelform", "bos_devp_pagerelscript"}) {
            assertTrue(MemoryStore.find(entity, null, null).isEmpty(), entity);
        }
        DynamicObject bin = MemoryStore.find("bos_devp_recyclebin", null, null).get(0);
        JSONObject data = (JSONObject) bin.get("deldata");
        assertEquals(dym, data.getString("demo_page.dym"));
        assertTrue(data.getString("demo_page.zh_CN.dymx").contains("演示"));
        assertEquals("demo_page", bin.getString("delnumber"));
        assertEquals("在KDE中通过表单删除操作,将表单删除", bin.getString("operation"));
        // The stored creation time carries no fraction of a second.
        assertEquals(0, ((Timestamp) bin.get("createdate")).getNanos());
    }

    /**
     * copyPage picks its form by model type: PrintModel opens copypage and BillFormModel opens
     * formcopy. The later actions reuse the page's number, caption, unit and entity E1.
     */
    @Test
    void pageFormsOpenWithThePageDetails() {
        TestHost.save("bos_formmeta", "id", PAGE, "modeltype", "PrintModel");
        BizPageOperationUtil.copyPage(node(PAGE, "page"), plugin);
        assertEquals("bos_devportal_copypage", shown().getFormId());
        TestHost.save("bos_formmeta", "id", PAGE, "modeltype", "BillFormModel");
        BizPageOperationUtil.copyPage(node(PAGE, "page"), plugin);
        assertEquals("bos_devportal_formcopy", shown().getFormId());
        assertEquals("demo_page", shown().getCustomParam("pagenumber"));
        assertEquals("copyPageWindowClose", shown().getCloseCallBack().getActionId());

        BizPageOperationUtil.extendPage(node(PAGE, "page"), plugin);
        assertEquals("bos_devp_pageinherit", shown().getFormId());
        assertEquals(APP, shown().getCustomParam("bizAppId"));
        assertEquals("Demo", shown().getCustomParam("parentName"));
        BizPageOperationUtil.movePage(node(PAGE, "page"), plugin);
        assertEquals("E1", shown().getCustomParam("bizentityid"));
        BizPageOperationUtil.importPage(node(UNIT, "unit"), plugin);
        assertEquals("bos_devp_importpage", shown().getFormId());
        BizPageOperationUtil.exportPage(node(PAGE, "page"), plugin);
        assertEquals("PAGE_TYPE", shown().getCustomParam("type"));
        BizPageOperationUtil.printTemplate(node(PAGE, "page"), plugin);
        assertEquals("E1", shown().getCustomParam("entityId"));
        BizPageOperationUtil.doLayout(node(PAGE, "page"), plugin);
        assertEquals("BillFormModel", shown().getCustomParam("modeltype"));
        assertEquals("E1", shown().getCustomParam("entityid"));
        BizPageOperationUtil.expandPage(node(PAGE, "page"), plugin);
        assertEquals(UNIT, shown().getCustomParam("oriBizunitId"));
        assertEquals("E1", shown().getCustomParam("entityid"));
        BizPageOperationUtil.pageView(node(PAGE, "page"), plugin);
        assertEquals("bos_devportal_hierarchy", shown().getFormId());
        assertEquals("viewcallback", shown().getCloseCallBack().getActionId());

        BizPageOperationUtil.previewPage(node(PAGE, "page"), plugin);
        assertEquals("demo_page", shown().getCustomParam("formnumber"));
        // For extension F2 of type 2, previewPage passes the master page's id as formid and the
        // type as devtype.
        TestHost.save("bos_formmeta", "id", "F2", "number", "ext_page", "type", "2", "masterid", PAGE);
        BizPageOperationUtil.previewPage(node("F2", "page"), plugin);
        assertEquals(PAGE, shown().getCustomParam("formid"));
        assertEquals("2", shown().getCustomParam("devtype"));

        // With isinherit false, extendPage stops with a tip and opens no form.
        TestHost.save("bos_formmeta", "id", PAGE, "isinherit", "false");
        int shownBefore = view.shownForms.size();
        BizPageOperationUtil.extendPage(node(PAGE, "page"), plugin);
        assertEquals("本页面不允许被继承。", view.tips.get(0));
        assertEquals(shownBefore, view.shownForms.size());
    }

    /**
     * The URL is the domaincontext system property followed by the debug-page path and the page
     * id.
     */
    @Test
    void debugPageOpensTheDebugUrl() {
        System.setProperty("kd.bos.url.domaincontext", "http://localhost:9000/ierp");
        BizPageOperationUtil.debugPage(PAGE, plugin);
        assertEquals("http://localhost:9000/ierp/devtools/debug-page/?pageId=F1", view.urls.get(0));
    }

    /**
     * addNewScript caches the node id. addNewBlankScript caches its node type but leaves nodeid at
     * PAGE from the earlier call, which the last assertion depends on.
     */
    @Test
    void newScriptFormsCacheTheNode() {
        ScriptOperationUtil.addNewScript(node(PAGE, "page"), plugin);
        assertEquals("bos_devp_newscript", shown().getFormId());
        assertEquals(UNIT, shown().getCustomParam("bizunitid"));
        assertEquals(PAGE, plugin.getPageCache().get("nodeid"));
        ScriptOperationUtil.addNewBlankScript(node(SCRIPT, "script"), plugin);
        assertEquals("bos_devp_newblankscript", shown().getFormId());
        assertEquals("script", plugin.getPageCache().get("nodetype"));
        assertEquals(PAGE, plugin.getPageCache().get("nodeid"));
    }

    /**
     * Checks run in this order: permission, then references, then isv. Only the granted,
     * unreferenced call opens the confirm form, whose source lists the script id; the later calls
     * each stop with a tip.
     */
    @Test
    void deleteScriptChecksOwnerPermissionAndReferences() {
        ScriptOperationUtil.deleteScript(node(SCRIPT, "script"), plugin);
        assertEquals("没有权限，请添加权限后再试。", view.messages.get(0));
        grant("4715e1f1000000ac");
        ScriptOperationUtil.deleteScript(node(SCRIPT, "script"), plugin);
        assertEquals("bos_devportal_confirmdel", shown().getFormId());
        assertEquals("是否确定删除脚本“Demo script”？", shown().getCustomParam("message"));
        assertEquals("[\"K1\"]", shown().getCustomParam("source"));
        assertEquals(SCRIPT, plugin.getPageCache().get("curdeletescriptid"));

        TestHost.save("bos_devp_pagerelscript", "pageid", PAGE, "scriptid", SCRIPT);
        ScriptOperationUtil.deleteScript(node(SCRIPT, "script"), plugin);
        assertEquals("脚本已被引用，无法删除。", view.tips.get(0));
        TestHost.save("bos_devportal_bizapp", "id", APP, "isv", "other");
        ScriptOperationUtil.deleteScript(node(SCRIPT, "script"), plugin);
        assertEquals("当前开发商没有该资源权限。", view.tips.get(1));
        assertEquals(1, view.shownForms.size());
    }

    /**
     * With unopen, the stored number is used. With content equal to the saved v1, the typed number
     * is used. Edited content asks for a save first, and once the script is referenced, move and
     * rename each give their own tip, so four forms open in all.
     */
    @Test
    void moveAndRenameNeedASavedUnreferencedScript() {
        JSONObject unopen = node(SCRIPT, "script");
        unopen.put("unopen", true);
        ScriptOperationUtil.moveScript(unopen, plugin);
        assertEquals("bos_devp_scriptmoving", shown().getFormId());
        assertEquals(UNIT, plugin.getPageCache().get("bizunitid"));
        ScriptOperationUtil.renameScript(unopen, plugin);
        assertEquals("demo_script", shown().getCustomParam("number"));

        JSONObject saved = node(SCRIPT, "script");
        saved.put("content", "v1");
        saved.put("number", "typed");
        ScriptOperationUtil.moveScript(saved, plugin);
        assertEquals(APP, shown().getCustomParam("bizappid"));
        assertEquals(UNIT, shown().getCustomParam("bizunitid"));
        ScriptOperationUtil.renameScript(saved, plugin);
        assertEquals("typed", shown().getCustomParam("number"));

        JSONObject unsaved = node(SCRIPT, "script");
        unsaved.put("content", "edited");
        ScriptOperationUtil.moveScript(unsaved, plugin);
        ScriptOperationUtil.renameScript(unsaved, plugin);
        assertEquals("请先保存脚本。", view.tips.get(1));

        TestHost.save("bos_devp_pagerelscript", "pageid", PAGE, "scriptid", SCRIPT);
        ScriptOperationUtil.moveScript(saved, plugin);
        ScriptOperationUtil.renameScript(unopen, plugin);
        assertEquals("脚本已引用，无法移动。", view.tips.get(2));
        assertEquals("脚本已引用，不能进行重命名。", view.tips.get(3));
        assertEquals(4, view.shownForms.size());
    }

    /**
     * exportScript prefers a bizappid cached on the plugin over the node's value, and
     * getCurrentBizAppId returns the same cached value.
     */
    @Test
    void importExportAndDetailOfScripts() {
        ScriptOperationUtil.importScript(node(UNIT, "unit"), plugin);
        assertEquals("bos_devp_scriptimport", shown().getFormId());
        assertEquals(UNIT, shown().getCustomParam("bizunitid"));

        ScriptOperationUtil.exportScript(node(SCRIPT, "script"), plugin);
        assertEquals(APP, shown().getCustomParam("bizappid"));
        assertEquals("demo_script", shown().getCustomParam("bizformnumber"));
        plugin.getPageCache().put("bizappid", "CACHED");
        ScriptOperationUtil.exportScript(node(SCRIPT, "script"), plugin);
        assertEquals("CACHED", shown().getCustomParam("bizappid"));
        assertEquals("CACHED", ScriptOperationUtil.getCurrentBizAppId(plugin));

        ScriptOperationUtil.previewScriptDetail(node(SCRIPT, "script"), plugin);
        assertEquals(SCRIPT, shown().getCustomParam("scriptid"));
        assertEquals("demo_script", ScriptOperationUtil.getNumberById(SCRIPT));

        // The recycle-bin entry is keyed by the script id and appends the script-deleted suffix to
        // the operation text. It stores the script XML with its v1 context and records operator
        // 1001.
        DynamicObject bin = ScriptOperationUtil.createRecycleBinScriptData(SCRIPT, "op");
        assertEquals(SCRIPT, bin.getString("delid"));
        assertEquals("op,将脚本删除", bin.getString("operation"));
        assertTrue(bin.getString("deldata").contains("<context>v1</context>"));
        assertEquals(1001L, bin.get("operator"));
    }

    /**
     * Without a cached bizappid, the current app comes from the form parameter the plugin was
     * opened with. An unknown form id yields recycle-bin data without an id property.
     */
    @Test
    void currentAppComesFromTheCacheThenTheFormParameter() {
        assertEquals(APP, ScriptOperationUtil.getCurrentBizAppId(plugin));
        assertFalse(BizPageOperationUtil.createRecycleBinFormData("none", "op").containsProperty("id"));
    }
}
