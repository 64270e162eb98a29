package iaik.security.cipher;

/**
 * Marks a cipher mode that authenticates its data together with associated data (AAD), taken by
 * updateAAD2 before any data.
 */
interface AEADMode {
}
