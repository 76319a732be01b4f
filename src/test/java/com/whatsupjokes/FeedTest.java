package com.whatsupjokes;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.util.Arrays;

import org.junit.Test;

public class FeedTest extends AppTest {
    @Test
    public void feedLoadsPageOne() {
        MainActivity activity = launch(new Intent());
        waitFor(() -> backend.requests.size() == 1);
        assertEquals(Arrays.asList("Scarecrow", "Calendar", "Atoms"), rows(activity));
    }
}
