/*
 * Fixed-capacity stack of reusable objects: pop hands back the most recently pushed object and
 * clears its slot, or returns null when empty, and push silently drops objects once the pool is
 * full.
 */
package com.torsalio.pool;

public class ObjectPool {

	private int capacity;
	
	private int top = -1;
	
	private Object[] objects;
	
	public ObjectPool(int capacity) {

		this.capacity = capacity;
		objects = new Object[this.capacity];
	}
	
	public Object pop() {
		
		Object obj = null;
		
		if (top >= 0) {
			obj = objects[top];
			objects[top] = null;
			top--;
		}
		return obj;
	}
	
	public void push(Object obj) {
		
		if (top < capacity - 1) {
			objects[++top] = obj;			
		}		
	}
}
