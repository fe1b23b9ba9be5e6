/*
 * Declares an empty package-private class with no members.
 */
package org.solvotro.idlebrave;

class CharaAttributes {

}
