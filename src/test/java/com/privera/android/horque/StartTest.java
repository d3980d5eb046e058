/*
 * Starts the activity through Horque.start and checks that, among the engine calls this causes,
 * the asset manager is handed over first, followed by create, start and resume in that order.
 */
package com.privera.android.horque;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void theActivityStartedThroughTheManifestReachesTheEngineInOrder() {
        int mark = Horque.mark();
        Horque.start();
        // Other engine calls are filtered out, so only the order and count of these four calls is
        // compared.
        List<String> lifecycle = Horque.since(mark).stream()
                .filter(call -> call.matches("(SetAssetManager|OnCreate|OnStart|OnResume).*"))
                .collect(Collectors.toList());
        assertEquals(List.of("SetAssetManager AssetManager", "OnCreate HorqueActivity", "OnStart", "OnResume"), lifecycle);
    }
}
