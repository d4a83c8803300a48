// Stand-in for the datastore's state: the data read from the store.
package app.auth

class StoreState(val value: Any?)
