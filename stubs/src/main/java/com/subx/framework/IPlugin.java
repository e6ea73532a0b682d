package com.subx.framework;

/** Stand-in for the host's or the maker's com.subx.framework.IPlugin: only what the plug-ins call. */
public interface IPlugin {

	void start() throws Exception;

	void stop() throws Exception;

	String getId();

	abstract class Adapter implements IPlugin {

		@Override
		public void start() throws Exception {
		}

		@Override
		public void stop() throws Exception {
		}
	}
}
