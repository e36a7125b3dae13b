/*
 * Wraps a text line in a Request, packs it into a JMSMessage and hands it to the transport factory
 * for file-based delivery to one cash desk. The cash desk is found by shop index and cash number
 * in the topology. Blank lines are dropped, and a cash desk missing from the topology is only
 * logged.
 */
package ru.vallera.operday.transport.sending;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.transport.JMSMessage;
import ru.vallera.pos.operdaymessanger.message.Request;
import ru.vallera.setretailx.cash.CashManagerLocal;
import ru.vallera.setretailx.cash.CashVO;
import ru.vallera.setretailx.topology.EnTopologyLevel;
import ru.vallera.setretailx.topology.TopologyAdressVO;
import ru.vallera.setretailx.topology.TopologyRequestVO;
import ru.vallera.transport.api.ITransportFactoryLocal;
import ru.vallera.transport.api.SenderTicket;

@Stateless(name = MessengerMessageSenderLocal.JNDI_NAME)
public class MessengerMessageSender implements MessengerMessageSenderLocal {

	private static final Logger log = LoggerFactory.getLogger(MessengerMessageSender.class);
	
	@EJB
	private ITransportFactoryLocal trsFactory;
	
	@EJB
	private CashManagerLocal cashMng;
	
	@Override
	public void sendMessage(String line, int shopIndex, int numCash) {
		// Null or empty text sends nothing and logs nothing.
		if (line == null || line.isEmpty()) {
			return;
		}
		Request request = new Request();
		request.setMessage(line);
		
		JMSMessage jmsMsg = new JMSMessage();
		jmsMsg.addSerializableObject(request);

		CashVO cashVO = cashMng.getCashInShop(null, numCash, shopIndex);
		if (cashVO != null) {
			// The packet is addressed at cash level by the cash desk's database id, not by its
			// number, and is tagged with DATA_TYPE.
			SenderTicket ticket = new SenderTicket(ITransportFactoryLocal.EnTransportType.FILE, new TopologyRequestVO(new TopologyAdressVO(EnTopologyLevel.CASH, cashVO.getId().intValue()), Boolean.TRUE), null, DATA_TYPE, null);
			trsFactory.putPacket(ticket, jmsMsg);
		} else {
			log.error("[sendMessage] cash absent in topology; shop #{}, cash #{}", shopIndex, numCash);
		}
	}
	
}
