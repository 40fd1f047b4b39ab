/*
 * Contract for loading and saving a manifest's whole collection of records.
 */
package unnamed

interface RecordStore {
    fun load(): Collection<Record>
    fun save(records: Collection<Record>)
}
