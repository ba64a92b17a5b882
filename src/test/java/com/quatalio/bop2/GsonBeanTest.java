/*
 * Checks GsonBean.GsonParsing on bad input: text that is not JSON, or a lone object, gives an
 * empty list, and in [A, 5, B] parsing stops at 5, so only A is kept.
 */
package com.quatalio.bop2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

public class GsonBeanTest {
    @Test
    public void badInputGivesTheDevicesParsedBeforeTheFault() {
        assertTrue(GsonBean.GsonParsing("not json").isEmpty());
        assertTrue(GsonBean.GsonParsing("{\"NAME\":\"A\"}").isEmpty());
        List<GsonBean> devices = GsonBean.GsonParsing("[{\"NAME\":\"A\"},5,{\"NAME\":\"B\"}]");
        assertEquals(1, devices.size());
        assertEquals("A", devices.get(0).getName());
    }
}
