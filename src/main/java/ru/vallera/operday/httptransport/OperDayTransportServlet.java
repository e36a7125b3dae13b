/*
 * Names the operating day HTTP transport; all request handling is inherited from TransportServlet.
 */
package ru.vallera.operday.httptransport;

import ru.vallera.commons.httptransport.TransportServlet;

public class OperDayTransportServlet extends TransportServlet {

    public String getServletInfo(){
        return "OperDay HTTP transport servlet.";
    }

}
