/* Stand-in for the scheduler of the text-analysis engine (outside code): the process-order service. */
package de.zalronix.scheduler.processorder.api;

/** Queues process orders for the scheduler. */
public interface ProcessOrderService {

    void createProcessOrder(ProcessOrder order) throws Exception;

    void resumeProcessOrder(Long processOrderId) throws Exception;
}
