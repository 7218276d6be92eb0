package secretstore;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

/** The old app's data: its default SharedPreferences (key, tokens, tokenmanager_*). */
public final class LegacyStore {
	@NonNull
	public final SharedPreferences preferences;

	public LegacyStore(@NonNull final Context context) {
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
}
