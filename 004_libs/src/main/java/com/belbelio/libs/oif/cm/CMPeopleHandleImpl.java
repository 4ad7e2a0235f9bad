/*
 * Gives people handles an identity based only on their string identifier, which equals and
 * hashCode both use.
 */
package com.belbelio.libs.oif.cm;

public abstract class CMPeopleHandleImpl implements CMPeopleHandle {

    private final String _identifier;
    protected final CMGroupManager _manager;

    protected CMPeopleHandleImpl(CMGroupManager manager, String identifier) {
        _manager = manager;
        _identifier = identifier;

    }

    public String getIdentifier() {
        return _identifier;
    }

    @Override
    public boolean equals(Object object) {
        // Requires the exact same runtime class, so two different subclasses with the same
        // identifier stay unequal; a null identifier throws here.
        return object != null && object.getClass() == getClass()
            && _identifier.equals(CMPeopleHandleImpl.class.cast(object)._identifier);
    }

    @Override
    public int hashCode() {
        return _identifier.hashCode();
    }
}
