package com.torsalio.pool;

public class ObjectPool {

	private int capacity;
	
	private int top = -1;
	
	private Object[] o;
	
	public ObjectPool(int capacity) {

		this.capacity = capacity;
		o = new Object[this.capacity];
	}
	
	public Object pop() {
		
		Object obj = null;
		
		if (top >= 0) {
			obj = o[top];
			o[top] = null;
			top--;
		}
		return obj;
	}
	
	public void push(Object obj) {
		
		if (top < capacity - 1) {
			o[++top] = obj;			
		}		
	}
}
