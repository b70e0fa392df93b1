package com.zallador.apigateway.ds;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.BitSet;

/**
 * It is a simple implementation of Deletable Bloom Filter.
 * It allows Remove operation of key from set.
 * Exists API indicates whether the key is a member in set or not.
 * Using add operation equal hashcode's(critical) are stored separately. It aids in deleting a key from the bloom filter.
 */
public class SimpleDeletableBloomFilter<K> {
	private final BitSet bits;
	private final BitSet criticalBits;
	private final HashFunc[] hashFunctions;
	private final int m;

	public SimpleDeletableBloomFilter(int n, double p) {
		if (p > 1 || p < 0) {
			throw new IllegalArgumentException("Probability should be between 0 and 1");
		}
		// Bit count, scaled by 32 over the usual formula. Example: n=1000 and p=0.01 give m of
		// about 306,700.
		m = -(int) ((n * Math.log(p) * 32) / (Math.log(2)*Math.log(2)));
		// m / (n * 32) is integer division before the log factor; in the example, 9 * 0.693
		// truncates to k = 6. At least one hash function is used whenever there are bits.
		int k = (int) ((m / (n * 32)) * Math.log(2));
		// Cap the number of hash functions at 256
		k = (k > 256) ? 256 : k;
		k = (k < 1 && m > 0) ? 1 : k;
		hashFunctions = new HashFunc[k];
		for (int i = 0; i < k; i++) {
			hashFunctions[i] = getHashFunc(i);
		}
		bits = new BitSet(m);
		criticalBits = new BitSet(m);
	}

	public void add(K key) {
		if (key == null) {
			return;
		}
		int hash1 = key.hashCode();
		int hash2 = getMD5Hash(key);
		for (int i = 0; i < hashFunctions.length; i++) {
			// The remainder lies in (-m, m), so Math.abs keeps the index within the BitSet's
			// 0..m-1.
			int hash = Math.abs(hashFunctions[i].hash(hash1, hash2) % m);
			// A position that is already set is shared with another key; marking it critical keeps
			// remove from clearing it.
			if(bits.get(hash)){
				criticalBits.set(hash);
			}
			bits.set(hash);
		}
	}

	public void remove(K key) {
		if (key == null) {
			return;
		}
		int hash1 = key.hashCode();
		int hash2 = getMD5Hash(key);
		for (int i = 0; i < hashFunctions.length; i++) {
			int hash = Math.abs(hashFunctions[i].hash(hash1, hash2) % m);
			// Critical positions stay set, so after remove a key whose positions are all critical
			// still reports true from exists.
			if (!criticalBits.get(hash)) {
				bits.clear(hash);
			}
		}
	}

	public boolean exists(K key) {
		if (key == null) {
			return false;
		}
		int hash1 = key.hashCode();
		int hash2 = getMD5Hash(key);
		for (int i = 0; i < hashFunctions.length; i++) {
			int hash = Math.abs(hashFunctions[i].hash(hash1, hash2) % m);
			if (!bits.get(hash))
				return false;
		}
		return true;
	}

	private int getMD5Hash(K key) {
		int result = 0;
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(key.toString().getBytes());
			BigInteger bigInt = new BigInteger(digest);
			// If MD5 is unavailable the result stays 0, and every hash function reduces to
			// hashCode alone.
			result = bigInt.hashCode();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static HashFunc getHashFunc(int i) {
		// Double hashing: function i yields hash1 + i*hash2 with int wraparound, so function 0 is
		// hashCode alone.
		return (hash1, hash2) -> hash1 + i * hash2;
	}

	public interface HashFunc {
		int hash(int hash1, int hash2);
	}
	
}
