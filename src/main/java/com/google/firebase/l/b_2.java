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
    public Object create(com.google.firebase.components.ComponentContainer eVar) {
        // Builds c_2 from the Set of f instances that eVar returns.
        return new c_2(eVar.setOf(f.class), d.b());
    }
}
