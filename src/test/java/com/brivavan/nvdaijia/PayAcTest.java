package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.brivavan.nvdaijia.mine.pay.pay_ac;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * the checkout nothing in the app opens, started as a host would with the extras it reads.
 * Its addresses are empty in the code, so the pay state never arrives and paying is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class PayAcTest extends AppTestBase {

    @Test
    public void showsTheAmountAndRefusesToPayWithoutAPayState() throws Exception {
        logIn(backend.addUser("custom01", "secret1", "小李").id, "secret1");
        Intent start = new Intent(RuntimeEnvironment.getApplication(), pay_ac.class)
                .putExtra("oidstr", "O1").putExtra("sfk", "5").putExtra("from_type", "goods");
        ShadowToast.reset();
        pay_ac pay = Robolectric.buildActivity(pay_ac.class, start).setup().get();
        assertEquals("5.00", ((TextView) pay.findViewById(R.id.tv_jine)).getText().toString());
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Bad URL"));   // Volley's error for the empty address
        assertEquals("付款异常", toastAfter(() -> tap(pay, R.id.btn_fk)));
    }
}
