select id, c_num from "Z#ACCOUNT"
