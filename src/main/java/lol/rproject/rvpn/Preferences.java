/*
 * Keeps the app's settings in a private SharedPreferences file named "rvpn": a generated device
 * id, an access token, the chosen node, an app set, the ids of services to proxy, and routing
 * rules stored as one JSON string. The token is encrypted with AES-GCM under a 256-bit key from
 * the Android Keystore, which key() creates on first use, and is stored as the Base64 IV and
 * ciphertext joined by a colon. The first call to rules() builds the rule list from a bundled
 * asset plus older domain sets, then saves it. domain() turns user input into a lowercase ASCII
 * host name or null, and RoutingRule.parse also uses it.
 */
package lol.rproject.rvpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.net.IDN;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class Preferences {
        /**
         * Keystore alias of the token key; if it changes, a new key is created and tokens stored
         * under the old key no longer decrypt.
         */
        private static final String KEY = "rvpn-access";
        private final Context context;
        private final SharedPreferences data;

        Preferences(Context application) {
                // Holds the application context rather than the caller's, so a short-lived caller
                // is not retained; rules() later reads assets through it.
                context = application.getApplicationContext();
                data = application.getSharedPreferences("rvpn", Context.MODE_PRIVATE);
        }

        /**
         * Returns early whenever "proxyServices" exists, even as an empty set, so a selection the
         * user later cleared is never reseeded.
         */
        void initializeRoutes() {
                if (data.contains("proxyServices")) return;
                // Installs that already hold settings keep proxying every service; fresh ones start with none.
                boolean active = data.contains("device")
                        || data.contains("node")
                        || data.contains("light")
                        || data.contains("apps")
                        || data.contains("domains");
                proxyServices(active ? RouteServices.allIds()
                        : Collections.emptySet());
        }

        /**
         * A UUID without its four dashes gives 32 hex characters; commit() writes it before
         * returning, and a failed write throws instead of handing out an id that the next call
         * would replace.
         */
        String deviceId() {
                var saved = data.getString("device", null);
                if (saved != null) return saved;
                var value = UUID.randomUUID().toString().replace("-", "");
                if (!data.edit().putString("device", value).commit()) throw new IllegalStateException();
                return value;
        }

	/**
	 * Only exactly 64 lowercase hex characters are accepted, checked before the keystore is
	 * touched; init without parameters lets the provider pick a fresh IV, which getIV() reads
	 * back.
	 */
	void saveToken(String token) throws Exception {
                if (!token.matches("[a-f0-9]{64}")) throw new IllegalArgumentException();
		var cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key());
		// NO_WRAP keeps newlines out of both parts, so token() can split on the first colon.
		var value = encode(cipher.getIV()) + ":" + encode(cipher.doFinal(token.getBytes(StandardCharsets.US_ASCII)));
		if (!data.edit().putString("access", value).commit()) throw new IllegalStateException();
	}

	/**
	 * Returns null when no token is saved; a 128-bit tag length is given for decryption, and
	 * doFinal throws if the tag check fails, for instance on an altered value.
	 */
	String token() throws Exception {
                var saved = data.getString("access", null);
                if (saved == null) return null;
                var value = saved.split(":", 2);
		var cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(value[0], Base64.NO_WRAP)));
		return new String(cipher.doFinal(Base64.decode(value[1], Base64.NO_WRAP)), StandardCharsets.US_ASCII);
	}

	void clearToken() {
		data.edit().remove("access").apply();
	}

	String node() {
		return data.getString("node", "auto");
	}

	void node(String value) {
		data.edit().putString("node", value).apply();
	}

	/**
	 * Both getters return new copies, since sets read from SharedPreferences must not be modified
	 * in place.
	 */
	Set<String> apps() {
		return copy("apps");
	}

	Set<String> proxyServices() {
		return copy("proxyServices");
	}

	void apps(Set<String> value) {
		data.edit().putStringSet("apps", value).apply();
	}

	void proxyServices(Set<String> value) {
		data.edit().putStringSet("proxyServices", value).apply();
	}

        /**
         * Saved JSON wins; otherwise "proxyDomains" become VPN and "domains" become DIRECT suffix
         * rules, each set sorted and inserted at the front in order. Example: proxyDomains {b.com,
         * a.com}, domains {c.ru} gives a.com, b.com, c.ru, then the defaults.
         */
        List<RoutingRule> rules() throws Exception {
                var json = data.getString("routingRules", null);
                if (json != null) return RoutingRule.read(json);
                var migrated = RoutingRule.read(RoutingRule.readAsset(context, "rules-defaults.json"));
                var sources = new String[] { "proxyDomains", "domains" };
                var index = 0;
                for (var source : sources) {
                        var values = new ArrayList<>(copy(source));
                        Collections.sort(values);
                        for (var value : values) {
                                var rule = RoutingRule.parse("DOMAIN-SUFFIX", value, source.equals("domains") ? "DIRECT" : "VPN");
                                // Once LIMIT rules exist, further migrated domains are dropped; a
                                // default with the same key is removed first so the entry is not
                                // doubled.
                                if (rule == null || migrated.size() >= RoutingRule.LIMIT) continue;
                                migrated.removeIf(current -> current.key().equals(rule.key()));
                                migrated.add(index++, rule);
                        }
                }
                // Saving here makes the migration run once; later calls read "routingRules" and
                // ignore the older sets.
                saveRules(migrated);
                return migrated;
        }

        void saveRules(List<RoutingRule> rules) throws Exception {
                if (!data.edit().putString("routingRules", RoutingRule.snapshot(rules).toString()).commit())
                        throw new IllegalStateException("Could not save routing rules");
        }

	/**
	 * A missing key yields an empty set.
	 */
	private Set<String> copy(String name) {
		var result = new LinkedHashSet<String>();
		result.addAll(data.getStringSet(name, Collections.emptySet()));
		return result;
	}

	static String domain(String value) {
		try {
			value = value.trim();
			var uri = new URI(value.contains("://") ? value : "https://" + value);
			if (!"https".equalsIgnoreCase(uri.getScheme())
					&& !"http".equalsIgnoreCase(uri.getScheme())) {
				return null;
			}
			var host = uri.getHost() != null ? uri.getHost() : uri.getAuthority();
			// The raw authority is used when URI finds no server-based host, and it must still
			// pass the checks below; any user info is refused.
			if (host == null || uri.getRawUserInfo() != null) return null;
                        host = IDN.toASCII(host, IDN.USE_STD3_ASCII_RULES).toLowerCase(Locale.ROOT).replaceFirst("\\.$", "");
                        return host.length() <= 253
                                        && host.matches(
                                                        "(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+"
                                                                        + "(?:[a-z]{2,63}|xn--[a-z0-9-]{2,59})")
                                        ? host
					: null;
		} catch (Exception ignored) {
			return null;
		}
	}

	/**
	 * Synchronized so two first calls in this process cannot both generate a key; the key is
	 * limited to encrypt and decrypt in GCM mode with no padding.
	 */
	private static synchronized SecretKey key() throws Exception {
		var store = KeyStore.getInstance("AndroidKeyStore");
		store.load(null);
		var value = store.getKey(KEY, null);
                if (value != null) return (SecretKey) value;
		var generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
		generator.init(new KeyGenParameterSpec.Builder(
				KEY,
				KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
				.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
				.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
				.setKeySize(256)
				.build());
		return generator.generateKey();
	}

	private static String encode(byte[] value) {
		return Base64.encodeToString(value, Base64.NO_WRAP);
	}
}
