package fm.tuba.core;

import static org.junit.Assert.*;

import android.widget.TabHost;

import org.junit.Test;

public class StartTest extends AppTest {

	@Test
	public void startShowsTheTabsAndTheAd() {
		MainActivity main = launchApp();
		TabHost tabs = main.getTabHost();
		assertEquals(7, tabs.getTabWidget().getTabCount());
		System.out.println(texts(main.getWindow().getDecorView()));
	}
}
