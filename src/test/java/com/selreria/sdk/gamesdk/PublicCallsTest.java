/*
 * Tests SDK calls outside the splash flow: error reporting and version sync against a local
 * GameServer serving the temporary folder, app and storage info, and the Factory's controller
 * registry. The asynchronous calls are checked by polling shared state for up to 10 s before the
 * server is stopped.
 */
package com.selreria.sdk.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.selreria.sdk.gamesdk.core.mvc.BaseController;
import com.selreria.sdk.gamesdk.core.mvc.BaseModel;
import com.selreria.sdk.gamesdk.core.mvc.BaseService;
import com.selreria.sdk.gamesdk.core.mvc.Factory;
import com.selreria.sdk.gamesdk.core.utils.AppUtil;
import com.selreria.sdk.gamesdk.core.utils.SystemUtil;
import com.selreria.sdk.gamesdk.module.hotupdate.HotupdateConst;
import com.selreria.sdk.gamesdk.module.hotupdate.HotupdateModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.util.Map;

import stubs.GameServer;

@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void reportApkErrorPostsTheStackTrace() throws Exception {
        GameServer server = new GameServer(tmp.getRoot(), 0);
        // server() sets requestUrl on the shared HotupdateConst model, so the service's requests
        // go to this server.
        new Host().server(server.url());
        HotupdateConst.getService().reportApkError(new IllegalStateException("坏了"), 7, "9");
        // reportApkError returns before the post arrives, so the loop polls the reports the server
        // recorded.
        long end = System.currentTimeMillis() + 10000;
        while (server.reports.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(10);
        server.server.stop(0);

        Map<String, String> report = server.reports.get(0);
        assertEquals("7", report.get("mini_id"));
        assertEquals("9", report.get("channel_id"));
        assertEquals(HotupdateConst.getModel().system_info, report.get("system_info"));
        // The message is the exception's toString and CRLF, then stack frames that include this
        // test method.
        assertTrue(report.get("msg").startsWith("java.lang.IllegalStateException: 坏了\r\n"));
        assertTrue(report.get("msg").contains("PublicCallsTest.reportApkErrorPostsTheStackTrace"));
    }

    @Test
    public void getGameVersionSyncRefreshesVersionData() throws Exception {
        GameServer server = new GameServer(tmp.getRoot(), 0);
        new Host().server(server.url());
        // As the assertions read them, 1_4.zip is version 4 of mini id 1 and 1_4_8.zip is its
        // patch 8.
        Host.zip(tmp.getRoot(), "1_4.zip", "index.html", "v4");
        Host.zip(tmp.getRoot(), "1_4_8.zip", "p8.txt", "8");
        HotupdateModel model = HotupdateConst.getModel();
        // Cleared so the poll below can tell when the sync has stored fresh data.
        model.version_data = null;
        HotupdateConst.getService().getGameVersionSync(1);
        long end = System.currentTimeMillis() + 10000;
        while (model.version_data == null && System.currentTimeMillis() < end) Thread.sleep(10);
        server.server.stop(0);

        assertEquals(4, model.version_data.id);
        assertEquals(server.url() + "files/1_4.zip", model.version_data.path);
        assertEquals(8, model.version_data.patchs.get(0).id);
        // The patch links back to its version through parent.
        assertSame(model.version_data, model.version_data.patchs.get(0).parent);
    }

    @Test
    public void appAndSystemInfo() {
        Host host = new Host();
        assertFalse(AppUtil.isDebugMode(host.app));
        assertEquals("1.0", SystemUtil.getAppVersionName(host.app));
        // Arguments are path, total, free and available blocks; getSystemSize is expected to
        // return available blocks times the shadow's 4096-byte block size, 10 × 4096.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 20, 10);
        assertEquals(10L * 4096, SystemUtil.getSystemSize());
    }

    @Test
    public void factoryKeepsOneControllerPerKey() {
        BaseController controller = new BaseController();
        BaseModel model = controller.setModel(new BaseModel());
        BaseService service = controller.setService(new BaseService());
        // Registering under a key makes C, M and S return that controller and the model and
        // service set on it.
        Factory.getInstance().registerController(4242, controller);
        assertSame(controller, Factory.getInstance().C(4242));
        assertSame(model, Factory.getInstance().M(4242));
        assertSame(service, Factory.getInstance().S(4242));
        // A second registration under the same key throws an Error and leaves the first controller
        // in place.
        try {
            Factory.getInstance().registerController(4242, new BaseController());
            throw new AssertionError("registered twice");
        } catch (Error e) {
            assertEquals("框架错误:重复添加控制器", e.getMessage());
        }
        assertSame(controller, Factory.getInstance().C(4242));
    }
}
