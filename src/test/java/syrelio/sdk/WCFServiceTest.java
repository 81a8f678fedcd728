/*
 * Tests WCFService against ViewerService. In setUp, SdkFixture.service starts a fresh service
 * folder that holds SERIAL's device data and points WCFService.ThermviewerServer at it. A
 * WCFService then gets a ClientRequest that carries SERIAL. Each test writes files into that
 * folder and checks what WCFService reads back, and tearDown stops the service.
 */
package syrelio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ViewerService;

@RunWith(RobolectricTestRunner.class)
public class WCFServiceTest {
    /**
     * This is the folder that SdkFixture.service rebuilds, so files written here are what the
     * service serves.
     */
    private final File folder = new File(SdkFixture.SDCARD.getParentFile(), "service");
    private ViewerService service;
    private WCFService wcf;

    @Before
    public void setUp() throws Exception {
        SdkFixture.freshPhone();
        service = SdkFixture.service();
        ClientRequest request = new ClientRequest();
        request.serialNumber = String.valueOf(SdkFixture.SERIAL);
        wcf = new WCFService();
        wcf.setClientRequest(request);
    }

    @After
    public void tearDown() {
        service.stop();
    }

    @Test
    public void getNewAppGivesTheNewestAppOfTheService() throws Exception {
        File apps = new File(folder, "apps");
        apps.mkdirs();
        // Of the two apps, 12_1.2.apk is expected as the newest. Its name gives version code 12
        // and version name 1.2, and the .txt with the same stem gives the info text. The size is
        // the three bytes written.
        Files.write(new File(apps, "12_1.2.apk").toPath(), new byte[]{1, 2, 3});
        Files.write(new File(apps, "9_1.1.apk").toPath(), new byte[]{4});
        Files.write(new File(apps, "12_1.2.txt").toPath(), "Faster download".getBytes("UTF-8"));

        assertFalse(wcf.GetNewApp("en").hasError);
        assertEquals(12, wcf.NewAppInfo.vercode);
        assertEquals("1.2", wcf.NewAppInfo.vername);
        assertEquals("12_1.2.apk", wcf.NewAppInfo.filename);
        assertEquals(3, wcf.NewAppInfo.size);
        assertEquals("5289df737df57326fcdd22597afb1fac", wcf.NewAppInfo.hash);
        assertEquals("Faster download", wcf.NewAppInfo.info);
    }

    @Test
    public void getNewAppWithNoAppIsAnError() throws Exception {
        // The service folder holds only the serial's device data and no apps folder, so an error
        // is expected.
        assertTrue(wcf.GetNewApp("en").hasError);
    }

    @Test
    public void getDeviceMessagesGivesTheRuleActionsOfTheSerial() throws Exception {
        // typeID 1 is expected to map to RuleActionTypes.FWUpgrade, and the other fields are
        // expected to be copied as written.
        Files.write(new File(folder, SdkFixture.SERIAL + "/RuleActions.json").toPath(),
                ("[{\"typeID\":1,\"description\":\"Firmware 8\",\"text\":\"Update the firmware\",\"attachment\":\"fw8.bin\"}]")
                        .getBytes("UTF-8"));
        ServiceResponse response = wcf.GetDeviceMessages();
        RuleAction action = ((RuleAction[]) response.ruleActions)[0];
        assertEquals(RuleActionTypes.FWUpgrade, action.type);
        assertEquals("Firmware 8", action.description);
        assertEquals("Update the firmware", action.text);
        assertEquals("fw8.bin", action.attachment);

        // Once the serial's folder is gone, the same call has to report an error.
        SdkFixture.deleteTree(new File(folder, String.valueOf(SdkFixture.SERIAL)));
        assertTrue(wcf.GetDeviceMessages().hasError);
    }
}
