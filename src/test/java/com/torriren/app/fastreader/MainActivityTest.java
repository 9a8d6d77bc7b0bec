package com.torriren.app.fastreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void withoutReadingsShowsHowTo() {
        MainActivity home = launchHome().get();
        assertTrue(shown(home.findViewById(R.id.without_sessions_text)));
        assertTrue(text(home, R.id.without_sessions_text).contains(home.getString(R.string.main_howto_text_2)));
        assertEquals(0, ((android.widget.ListView) home.findViewById(R.id.sessions_container)).getCount());
    }
}
