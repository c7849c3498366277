package com.google.firebase.l;

final class b_2 implements com.google.firebase.components.ComponentFactory {
    private static final b_2 a = new b_2();

    private b_2() {
    }

    /**
     * The factory keeps no state, so one shared instance serves every container.
     */
    public static com.google.firebase.components.ComponentFactory a() {
        return a;
    }

    @Override // com.google.firebase.components.ComponentFactory
    public Object create(com.google.firebase.components.ComponentContainer container) {
        // Builds LibraryVersionsUserAgent from the Set of LibraryVersion instances that container returns.
        return new LibraryVersionsUserAgent(container.setOf(LibraryVersion.class), LibraryVersionRegistry.b());
    }
}
