package uk.co.zalnovik.chessfree;

import android.os.Bundle;
import android.preference.PreferenceActivity;

// the settings screen; ChessFreeActivity reads the values when it is built again
public class SettingsActivity extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle aSavedInstanceState)
	{
		super.onCreate(aSavedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
