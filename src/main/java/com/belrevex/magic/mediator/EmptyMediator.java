package com.belrevex.magic.mediator;

	/**
	 * 空逻辑
	 */
	public class EmptyMediator
	{
	}
