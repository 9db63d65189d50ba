package com.elnotra.core.basic;

/**
 * A holder through which a method hands back a value to its caller.
 */
public class Ref<T> {
	private T value;

	public Ref() {
	}

	public Ref(T value) {
		this.value = value;
	}

	public T get() {
		return value;
	}

	public void set(T value) {
		this.value = value;
	}
}
