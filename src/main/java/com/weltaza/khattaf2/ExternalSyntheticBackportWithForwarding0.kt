/*
 * Declares an empty public class with no members or behaviour.
 */
package com.weltaza.khattaf2

class ExternalSyntheticBackportWithForwarding0 {
}
