<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="a" uri="http://xx.org/armory/tags" %>
<%-- View of the route /products: ExampleModule.products() gives the view data. --%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Products</title>
<link rel="icon" href="data:,">
</head>
<a:body module="example">
<a:dataSource name="products"/>
<a:div id="products" datasource="products">
<h1>Products</h1>
<a:table cssClass="products">
<a:tableRow><a:tableHeader>Name</a:tableHeader><a:tableHeader>Price</a:tableHeader></a:tableRow>
<a:tableRow items="items"><a:tableCell value=":item.name"/><a:tableCell value=":item.price"/></a:tableRow>
</a:table>
<a:form name="order">
<a:textBox id="quantity" value=":quantity"/>
<a:button id="add" click=":add()">Add to cart</a:button>
<a:text id="cart" value=":cart"/>
</a:form>
</a:div>
<a:script>
page.products_add = function() {
    this.cart = (this.quantity || 0) + " of " + this.items.length + " products in the cart";
};
</a:script>
</a:body>
</html>
