/*
 * Checks that every cipher suite a socket factory, server socket factory or engine reports as
 * supported belongs to a fixed allowed set, and throws a RuntimeException otherwise. Each public
 * checkCipherSuites overload passes the supported-suite array to isExportable, which compares each
 * name against allowedSuites and caches the verdict per suite list in resultCache. All message,
 * debug and suite-name strings are built at class initialisation by feeding literals through
 * xorToChars and then charsToString. The static fields must be initialised before any check runs,
 * which Java's class initialisation guarantees.
 */
package com.ibm.jsse2;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

public class ExportControl
{
	/**
	 * Twelve decoded message strings indexed by position. In the log calls, index 5 is placed
	 * before index 1 or 2 only when the result is false, and index 9 names the debug option that
	 * log tests.
	 */
	private static String strings[] = { charsToString(xorToChars("")),charsToString(xorToChars("")),
	charsToString(xorToChars("")),charsToString(xorToChars("")),charsToString(xorToChars("")), 
	charsToString(xorToChars("")),charsToString(xorToChars("")),charsToString(xorToChars("")),
	charsToString(xorToChars("")),charsToString(xorToChars("")),charsToString(xorToChars("")), 
	charsToString(xorToChars(""))};
	/**
	 * Created from a decoded name during class initialisation; log tests it for null before
	 * printing anything.
	 */
	private static final Debug debug = Debug.getInstance(charsToString(xorToChars("")));
	/**
	 * Lookups upper-case the candidate suite name first, so an entry here can only match if its
	 * decoded form is entirely upper case.
	 */
	private static final HashSet allowedSuites = new HashSet(Arrays.asList(new String[] {
	charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")),
	charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")),
	charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")),
	charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")),
	charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")),
	charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")),
	charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")),
	charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")),
	charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")),
	charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")),
	charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")),
	charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")),
	charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")),
	charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")), charsToString(xorToChars("")) }));

	/**
	 * Maps a List view of a supported-suite array to its Boolean verdict. Lists compare element by
	 * element, so the same names in the same order reuse one entry, while a reordered array gets
	 * its own. The capacity of 5 only sets the initial size.
	 */
	private static Hashtable resultCache = new Hashtable(5);
	
	/**
	 * Writes to standard output only when the debug handle exists and Debug.isOn accepts the
	 * option named by strings[9]. Otherwise the message is dropped.
	 */
	private static void log(String x)
	{
		if (debug != null && Debug.isOn(strings[9])) System.out.println(x);
	}

	private static final boolean isExportable(String[] supportedSuites)
	{
		boolean result = true;
		log(ExportControl.strings[7]);
		// A null or empty array counts as exportable without touching the cache, so no check ever
		// throws for it.
		if (supportedSuites == null || supportedSuites.length == 0)
			return true;
		List arg = Arrays.asList(supportedSuites);
		// A missing entry (null) means this exact list has not been checked yet and must be
		// evaluated below.
		Boolean resultWrapper = (Boolean) resultCache.get(arg);
		if (resultWrapper == null)
		{
			log(ExportControl.strings[3]);
			// The loop does not stop at the first failure, so every rejected name is logged. One
			// rejected name is enough to make the whole list fail.
			for (int i=0; i < supportedSuites.length; i++)
			{
				// For example, a reported name "tls_x" is looked up as "TLS_X".
				if (!allowedSuites.contains(supportedSuites[i].toUpperCase()))
				{
					log(ExportControl.strings[0]+supportedSuites[i]);
					result = false; 
				}
			}
			synchronized(ExportControl.class)
			{
				// The verdict is cached for both outcomes, so a failing list also skips the scan
				// on later calls.
				resultCache.put(arg, (result? Boolean.TRUE : Boolean.FALSE));
			}
			log(ExportControl.strings[4]+(result? ExportControl.strings[1] : (ExportControl.strings[5]+ExportControl.strings[1])));
		}
		else
		{
			result = resultWrapper.booleanValue();
			log(ExportControl.strings[6]+(result? ExportControl.strings[2] : (ExportControl.strings[5]+ExportControl.strings[2])));
		}
		return result;
	}

	/**
	 * Throws with strings[10] when any supported suite is outside the allowed set. A null factory
	 * raises NullPointerException from the getSupportedCipherSuites call.
	 */
	public final static void checkCipherSuites(SSLSocketFactory factory)
	{
		if (!isExportable(factory.getSupportedCipherSuites()))
			throw new RuntimeException(ExportControl.strings[10]);
	}

	/**
	 * Same check as the socket-factory overload but fails with strings[8].
	 */
	public final static void checkCipherSuites(SSLServerSocketFactory factory)
	{
		if (!isExportable(factory.getSupportedCipherSuites()))
			throw new RuntimeException(ExportControl.strings[8]);
	}

	/**
	 * Same check applied to an engine's supported suites, failing with strings[11].
	 */
	public final static void checkCipherSuites(SSLEngine engine)
	{
		if (!isExportable(engine.getSupportedCipherSuites()))
			throw new RuntimeException(ExportControl.strings[11]);
	}
	// First decoding step: a one-character string has its char XOR-ed with 0x4e, others pass unchanged.
	private static char[] xorToChars(String str) {
		char[] chars = str.toCharArray();
		if (chars.length != 1) {
			return chars;
		}
		// For example, a one-character input has that single char XOR-ed with 0x4e. Longer inputs,
		// and the empty string, were already returned unchanged above.
		chars[0] ^= 0x4e;
		return chars;
	}
	// Second decoding step: XOR with a repeating five-character key, then intern.
	private static String charsToString(char[] chars) {
		int i = 0;
		while (i < chars.length) {
			final int mask;
			// The mask repeats every five positions, so index 5 uses the same 'n' as index 0 and
			// index 6 the same ' ' as index 1.
			switch (i % 5) {
			case 0:
				mask = 'n';
				break;
			case 1:
				mask = ' ';
				break;
			case 2:
				mask = 'C';
				break;
			case 3:
				mask = '7';
				break;
			default:
				mask = 'N';
				break;
			}
			chars[i] ^= mask;
			i++;
		}
		// Interning makes equal decoded strings share one instance across all the static tables.
		return (new String(chars)).intern();
	}
}
