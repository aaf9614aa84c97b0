// Stand-in for the workflow engine's API (no registry serves it): a process instance.
package org.enhydra.shark.api.client.wfmodel;

import java.util.Map;

import org.enhydra.shark.api.client.wfbase.BaseException;

public interface WfProcess {

    String key() throws BaseException;

    String name() throws BaseException;

    String state() throws BaseException;

    void abort() throws BaseException;

    Map<String, Object> process_context() throws BaseException;
}
